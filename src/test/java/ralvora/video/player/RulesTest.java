/*
 * Checks the app's static helpers directly under Robolectric, with only the application context
 * and no activity or service. The tests cover formatting of times, sizes and date titles, bitmap
 * resizing, reading extensions and tags, parsing server replies, the Encryption round trip, and
 * the pending-message and user tables. The reply tests build their input with level, so each
 * nesting is URL-encoded once more, the way Valid.getMsg decodes it.
 */
package ralvora.video.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.List;

/** The rules that the jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * The inner text is encoded once, which is what Valid.getMsg undoes for one level;
	 * level("send", "valid=1") gives "send=valid%3D1".
	 */
	private static String level(String key, String inner) {
		return key + "=" + URLEncoder.encode(inner);
	}

	/** The time now moved by each pair of Calendar field and amount, in seconds. */
	private static long moved(int... fieldAmount) {
		// Calendar.add carries into larger fields, so minus 49 hours can cross a day, month or
		// year boundary as the calendar does; the result is in whole seconds, the unit getDateDif
		// is given.
		Calendar c = Calendar.getInstance();
		for (int i = 0; i < fieldAmount.length; i += 2) {
			c.add(fieldAmount[i], fieldAmount[i + 1]);
		}
		return c.getTimeInMillis() / 1000;
	}

	@Test
	public void formatsTimesDurationsAndSizes() {
		// 5999 ms shows as 00:05, so milliseconds are cut to whole seconds rather than rounded.
		assertEquals("00:05 / 02:05", OptionsFile.getTime(5999, 125000));
		assertEquals("02:05", OptionsFile.getDuration("125000"));
		assertEquals("", OptionsFile.getDuration(null));
		// 1234567 gives 01.23 and 5120 gives 05.12, so the expected strings divide by 1000, not
		// 1024.
		assertEquals("01.23 Mb", OptionsFile.getSizeFile("1234567"));
		assertEquals("05.12 Kb", OptionsFile.getSizeFile("5120"));
		// Nine bytes and text that is not a number both give an empty string.
		assertEquals("", OptionsFile.getSizeFile("9"));
		assertEquals("", OptionsFile.getSizeFile("x"));
		assertEquals("01 Mb", OptionsFile.getSizeFileTitle("1234567"));
		// 179999 ms is just under three minutes and still reads "2 minutes", so whole minutes are
		// truncated.
		assertEquals("2 minutes", OptionsFile.getDurationTitle("179999"));
	}

	@Test
	public void dateTitlesGoFromDaysToMonthsToYears() {
		assertEquals("Today", OptionsFile.getDateDif(System.currentTimeMillis() / 1000));
		// two days and an hour away, inside this month
		boolean early = Calendar.getInstance().get(Calendar.DAY_OF_MONTH) <= 3;
		assertEquals("2 Days ago", OptionsFile.getDateDif(moved(Calendar.HOUR, (early ? 1 : -1) * 49)));
		assertEquals("1 Month ago", OptionsFile.getDateDif(moved(Calendar.MONTH, -1)));
		// Thirteen months back still reads as one year.
		assertEquals("1 Year ago", OptionsFile.getDateDif(moved(Calendar.YEAR, -1, Calendar.MONTH, -1)));
		assertEquals("2 Years ago", OptionsFile.getDateDif(moved(Calendar.YEAR, -2)));
		// a few days across the edge of a month (of a year in January and December) stay days
		Calendar now = Calendar.getInstance();
		int today = now.get(Calendar.DAY_OF_MONTH);
		boolean back = today <= 26;
		// Today the 10th gives days = 11, so 264 hours back lands in the previous month and must
		// still read "11 Days ago"; from the 27th the time moves forward into the next month
		// instead.
		int days = back ? today + 1 : now.getActualMaximum(Calendar.DAY_OF_MONTH) - today + 2;
		assertEquals(days + " Days ago", OptionsFile.getDateDif(moved(Calendar.HOUR, back ? -24 * days : 24 * days + 1)));
	}

	@Test
	public void resizingABitmapAlreadyAtSizeKeepsIt() {
		// The copy is immutable, like a decoded bitmap; a 360 by 200 bitmap must come back neither
		// recycled nor rescaled.
		Bitmap decoded = Bitmap.createBitmap(360, 200, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, false);
		Bitmap resized = OptionsImage.getResizedBitmap(decoded);
		assertFalse(resized.isRecycled());
		assertEquals(200, resized.getHeight());
	}

	@Test
	public void readsExtensions() {
		// The extension is taken after the last dot and lowercased; a name with no dot gives a dot
		// plus the whole name.
		assertEquals(".mp4", OptionsFile.getExtFile("a.b.MP4"));
		assertEquals(".clip", OptionsFile.getExtFile("clip"));
		assertTrue(OptionsFile.isExtFileMP4("x.mP4"));
		assertFalse(OptionsFile.isExtFileMP4("x.mp4.avi"));
	}

	@Test
	public void readsTagsOnlyInOrder() {
		// A path counts as a video only when both the video tags and the id tags are present, in
		// that order.
		String msg = OptionsFile.TAG_VIDEO1 + "/v.mp4" + OptionsFile.TAG_VIDEO2 + OptionsFile.TAG_IDVIDEO1 + "id1" + OptionsFile.TAG_IDVIDEO2;
		assertTrue(OptionsImage.isPathVideo(msg));
		assertEquals("/v.mp4", OptionsImage.getPathVideo(msg));
		assertEquals("id1", OptionsImage.getIdPathVideo(msg));
		assertEquals("", OptionsImage.getTitlePathVideo(msg));
		assertFalse(OptionsImage.isPathVideo(OptionsFile.TAG_VIDEO1 + "/v.mp4" + OptionsFile.TAG_VIDEO2));
		// A closing tag placed before its opening tag, or an opening tag with no closing tag,
		// yields an empty string.
		assertEquals("", OptionsImage.getDesPathVideo(OptionsFile.TAG_DESVIDEO2 + "d" + OptionsFile.TAG_DESVIDEO1));
		assertEquals("", OptionsImage.getPathVideo(OptionsFile.TAG_VIDEO1 + "/v.mp4"));
	}

	@Test
	public void readsTheVideosList() {
		// Rows are encoded three times in all: the values, the msg field and the level. The "&" in
		// "a&1" survives because it is still encoded when the row is split.
		String rows = "id=" + URLEncoder.encode("a&1") + "&data=" + URLEncoder.encode("<t>") + "&id=b&data=d";
		V.DATAV list = new V().new DATAV(level("videoslist", "valid=1&msg=" + URLEncoder.encode(rows)), context);
		assertTrue(list.valid);
		assertArrayEquals(new String[]{"a&1", "<t>"}, list.videosList.get(0));
		assertArrayEquals(new String[]{"b", "d"}, list.videosList.get(1));
		// A refused reply keeps none of the rows, and an empty reply is not valid.
		V.DATAV refused = new V().new DATAV(level("videoslist", "valid=0&msg=" + URLEncoder.encode(rows)), context);
		assertFalse(refused.valid);
		assertTrue(refused.videosList.isEmpty());
		assertFalse(new V().new DATAV("", context).valid);
	}

	@Test
	public void readsTheRegisterReplyAndSavesItsUser() {
		// Together with level, the key is encoded four times, and the parse must return the raw
		// text, including its space and "&".
		String twice = URLEncoder.encode(URLEncoder.encode(URLEncoder.encode("k 1&")));
		V.DATAR ok = new V().new DATAR(level("register", "valid=1&key=" + twice + "&useri=U&nick=N"), context);
		assertTrue(ok.valid);
		assertEquals("k 1&", ok.key);
		assertArrayEquals(new String[]{"U", "k 1&", "N"}, OptionsDB.getPass(context));
		// Neither an empty reply nor a refused one overwrites the saved user.
		new V().new DATAR("", context);
		assertEquals("U", OptionsDB.getPass(context)[0]);
		assertFalse(new V().new DATAR(level("register", "valid=0"), context).valid);
		assertArrayEquals(new String[]{"U", "k 1&", "N"}, OptionsDB.getPass(context));
	}

	@Test
	public void readsSendAndSendAddReplies() {
		// Each reply type accepts only its own level key and only valid=1, so a "sendadd" level
		// fails DATA1 and valid=2 fails DATAAdd.
		assertTrue(new V().new DATA1(level("send", "valid=1")).valid);
		assertFalse(new V().new DATA1(level("send", "valid=0")).valid);
		assertFalse(new V().new DATA1(level("sendadd", "valid=1")).valid);
		assertTrue(new V().new DATAAdd(level("sendadd", "valid=1")).valid);
		assertFalse(new V().new DATAAdd(level("sendadd", "valid=2")).valid);
		assertFalse(new V().new DATAAdd("").valid);
	}

	@Test
	public void encryptsReversiblyAndGivesEmptyForWhatItCannotDecrypt() {
		// The plain text includes non-ASCII text, a "+" and "%20", to show it goes through as
		// UTF-8 bytes with no URL decoding.
		String plain = "tx=register&msg=ñ+%20";
		String secret = Encryption.encripta(plain);
		assertFalse(secret.contains("register"));
		assertEquals(plain, Encryption.desencripta(secret));
		assertEquals("", Encryption.desencripta(""));
		assertEquals("", Encryption.desencripta("not base64!"));
		// Dropping four Base64 characters makes decryption throw, which Encryption turns into an
		// empty string.
		assertEquals("", Encryption.desencripta(secret.substring(4)));
	}

	@Test
	public void keepsMessagesPendingUntilDone() {
		OptionsDB.sendMsgTemp("m1", "", "text", "E", context);
		OptionsDB.sendMsgTemp("m2", "o", "<video>", "E", context);
		OptionsDB.saveAddPath("U", "m2", "/v.mp4", context);
		List<V.DATAMSG> msgs = OptionsDB.getMsgsTemp(context);
		assertEquals(2, msgs.size());
		// The second queued message has pos 2, and its usero and not-yet-ok state are kept.
		assertEquals(2, msgs.get(1).pos);
		assertEquals("o", msgs.get(1).usero);
		assertFalse(msgs.get(1).ok);
		assertTrue(OptionsDB.isVideoPending("/v.mp4", context));
		assertFalse(OptionsDB.idOk("m2", context));

		// Once a message is marked done, it leaves the pending list, its video is no longer
		// pending, and idOk reports it.
		OptionsDB.updOkMsg("m2", context);
		assertEquals(1, OptionsDB.getMsgsTemp(context).size());
		assertFalse(OptionsDB.isVideoPending("/v.mp4", context));
		assertTrue(OptionsDB.idOk("m2", context));
	}

	@Test
	public void keepsOneUser() {
		// With no user saved, the result is two empty strings; a second saveRegister replaces the
		// first user rather than adding one.
		assertArrayEquals(new String[]{"", ""}, OptionsDB.getPass(context));
		OptionsDB.saveRegister("A", "k1", "a", context);
		OptionsDB.saveRegister("B", "k2", "b", context);
		assertArrayEquals(new String[]{"B", "k2", "b"}, OptionsDB.getPass(context));
	}
}
