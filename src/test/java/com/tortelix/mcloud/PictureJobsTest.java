/*
 * Drives the picture screens one by one with the Intents and extras their callers build. What each
 * screen returns is read back through Robolectric's shadow of the activity: the result code, the
 * result Intent and any activities it started. Pictures are put on the device with putPicture or
 * served by the test server under pics/. Runtime permission requests are answered by
 * answerPermissions, which takes the request off the started-activity queues and feeds a system
 * result back, so later checks see only what the screen did next. idle() and waitUntil let posted
 * work and background loads finish before a check.
 */
package com.tortelix.mcloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.tortelix.mcloud.activity.AlbumImageFileActivity;
import com.tortelix.mcloud.activity.AlbumImageFolderActivity;
import com.tortelix.mcloud.activity.GestureImagePagerActivity;
import com.tortelix.mcloud.activity.ImageFilterCropActivity;
import com.tortelix.mcloud.activity.PreviewImagePagerActivity;
import com.tortelix.mcloud.activity.ReportUserActivity;
import com.tortelix.mcloud.activity.UpdateNickNameActivity;
import com.tortelix.mcloud.adapter.PhotoPickerAdapter;
import com.tortelix.mcloud.application.AppConfig;
import com.tortelix.mcloud.bean.PicInfo;
import com.tortelix.mcloud.util.PermissionConstants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.Predicate;

/** The picture screens, started with the Intents their callers build. */
public class PictureJobsTest extends AppTest {

    private void tapBox(GridView grid, int position) {
        // Grid children exist only for visible cells and are indexed from the first visible one,
        // so the adapter position is shifted before the lookup. The click goes to the cell's check
        // box, not the cell itself.
        grid.getChildAt(position - grid.getFirstVisiblePosition()).findViewById(R.id.cbIv).performClick();
        // Flushes what the click posted, so the strip and counter are current when read.
        idle();
    }

    @Test
    public void albumPicksUpToTheLimitPicksOneAndFiltersByFolder() {
        String a = putPicture("DCIM", "a.png", Color.RED);
        String b = putPicture("DCIM", "b.png", Color.GREEN);
        String c = putPicture("Pictures", "c.png", Color.BLUE);

        // AddMedicalRecordActivity's album intent, editing a record that keeps 10 pictures.
        ArrayList<PicInfo> kept = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            kept.add(new PicInfo(server.baseUrl() + "pics/kept" + i + ".jpg", PicInfo.PIC_URL));
        }
        Bundle bundle = new Bundle();
        // A limit of 12 with 10 pictures already kept leaves room for 2 new picks. The counter
        // shows this as 10/12 before any tap.
        bundle.putInt("intentpiccount", 12);
        bundle.putParcelableArrayList("intent_images", kept);
        AlbumImageFileActivity album = Robolectric.buildActivity(AlbumImageFileActivity.class,
                new Intent(app, AlbumImageFileActivity.class).putExtras(bundle)).setup().get();
        idle();
        GridView grid = album.findViewById(R.id.gridView);
        LinearLayout strip = album.findViewById(R.id.selected_image_layout);
        TextView count = album.findViewById(R.id.select_image_count);
        PhotoPickerAdapter pictures = (PhotoPickerAdapter) grid.getAdapter();
        // The grid starts with the pictures of both folders, 3 in all.
        assertEquals(3, pictures.getCount());
        assertEquals("10/12", count.getText().toString());

        // Picking a and b fills the limit, and the strip shows the 10 kept plus the 2 picked, 12
        // children. A third pick, c, is refused with a toast and changes nothing.
        tapBox(grid, pictures.getData().indexOf(a));
        tapBox(grid, pictures.getData().indexOf(b));
        assertEquals(12, strip.getChildCount());
        assertEquals("12/12", count.getText().toString());
        tapBox(grid, pictures.getData().indexOf(c));
        assertEquals("只能选择12张图片", ShadowToast.getTextOfLatestToast());
        assertEquals(12, strip.getChildCount());
        // Tapping a's box again unpicks it, giving 11/12. Clicking strip child 0 then drops kept0,
        // leaving kept1 to kept9 and b, 10 children.
        tapBox(grid, pictures.getData().indexOf(a));
        assertEquals("11/12", count.getText().toString());
        strip.getChildAt(0).performClick();
        assertEquals("10/12", count.getText().toString());
        assertEquals(10, strip.getChildCount());

        // The folder list: choosing "Pictures" leaves only its picture in the grid.
        album.findViewById(R.id.nt_feedback_tv).performClick();
        Intent toFolders = shadowOf(album).getNextStartedActivity();
        AlbumImageFolderActivity folders = Robolectric.buildActivity(AlbumImageFolderActivity.class, toFolders)
                .setup().get();
        idle();
        ListView list = folders.findViewById(R.id.listview);
        assertEquals(2, list.getAdapter().getCount());
        // The folder rows come in no fixed order, so the Pictures row is found by its label. The
        // other row must be DCIM with its 2 pictures.
        int row = -1;
        for (int i = 0; i < list.getChildCount(); i++) {
            String name = text(list.getChildAt(i), R.id.folder_name);
            if (name.equals("Pictures(1)")) {
                row = i;
            } else {
                assertEquals("DCIM(2)", name);
            }
        }
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(folders.isFinishing());
        // The folder screen finishes itself, and its result is handed to the album by hand, as the
        // system would do on return.
        shadowOf(album).receiveResult(toFolders, Activity.RESULT_OK, shadowOf(folders).getResultIntent());
        idle();
        assertEquals("Pictures", text(album, R.id.nt_title_tv));
        assertEquals(1, pictures.getCount());
        tapBox(grid, 0);
        assertEquals("11/12", count.getText().toString());

        // Confirm returns the kept pictures first, then new picks in the order they were picked.
        // That puts kept1 to kept9 at 0 to 8, b at 9 and c at 10, 11 in all. kept0 stays out
        // because it was removed from the strip.
        album.findViewById(R.id.confirm_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(album).getResultCode());
        ArrayList<PicInfo> chosen = shadowOf(album).getResultIntent().getParcelableArrayListExtra("intent_images");
        assertEquals(11, chosen.size());
        assertEquals(server.baseUrl() + "pics/kept1.jpg", chosen.get(0).getPath());
        assertEquals(b, chosen.get(9).getPath());
        assertEquals(c, chosen.get(10).getPath());

        // Single-pick mode (EditMyInfoActivity's intent): one tap returns that picture.
        Bundle pickOne = new Bundle();
        // Single-pick mode hides the bottom bar with its counter and confirm button. One tap on a
        // box finishes the screen and returns the path as a plain string under intent_image, not
        // as a list.
        pickOne.putBoolean("intent_isselectpic", true);
        AlbumImageFileActivity picker = Robolectric.buildActivity(AlbumImageFileActivity.class,
                new Intent(app, AlbumImageFileActivity.class).putExtras(pickOne)).setup().get();
        idle();
        assertEquals(View.GONE, picker.findViewById(R.id.bottom_layout).getVisibility());
        GridView pickGrid = picker.findViewById(R.id.gridView);
        tapBox(pickGrid, ((PhotoPickerAdapter) pickGrid.getAdapter()).getData().indexOf(b));
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(b, shadowOf(picker).getResultIntent().getStringExtra("intent_image"));
    }

    @Test
    public void cropSavesTheFramedPartAndReturnsItsPath() {
        // 1600x800: red, then green in the middle square, then blue; the square frame covers the middle.
        int[] colors = new int[1600 * 800];
        for (int i = 0; i < colors.length; i++) {
            int x = i % 1600;
            colors[i] = x < 400 ? Color.RED : x < 1200 ? Color.GREEN : Color.BLUE;
        }
        Bitmap bands = Bitmap.createBitmap(colors, 1600, 800, Bitmap.Config.ARGB_8888);
        String source = putPicture("DCIM", "bands.png", bands);

        // EditMyInfoActivity's crop intent after the album answered this picture.
        ImageFilterCropActivity crop = Robolectric.buildActivity(ImageFilterCropActivity.class,
                new Intent(app, ImageFilterCropActivity.class).putExtra("intent_path", source)).setup().get();
        idle();
        crop.findViewById(R.id.nt_feedback_tv).performClick();
        // Saving the crop finishes the screen only after work that is not done by the time the
        // click returns, so the test waits for it.
        waitUntil(crop::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        String saved = shadowOf(crop).getResultIntent().getStringExtra("intent_path");
        // The crop is written to a new file, and the source picture is left as it was.
        assertFalse(saved.equals(source));
        Bitmap cropped = BitmapFactory.decodeFile(saved);
        assertEquals(800, cropped.getWidth());
        assertEquals(800, cropped.getHeight());
        // Pixels 40 in from two opposite corners must be green. A frame off by more than 40 pixels
        // in any direction would reach red or blue.
        assertEquals(Color.GREEN, cropped.getPixel(40, 40));
        assertEquals(Color.GREEN, cropped.getPixel(760, 760));
    }

    @Test
    public void previewDeletesAPictureAndReturnsTheChangedList() {
        // AddMedicalRecordActivity's preview intent for the third of its three pictures.
        String b = putPicture("DCIM", "b.png", Color.GREEN);
        ArrayList<PicInfo> pics = new ArrayList<>();
        pics.add(new PicInfo(putPicture("DCIM", "a.png", Color.RED), PicInfo.PIC_SDFILE));
        pics.add(new PicInfo(b, PicInfo.PIC_SDFILE));
        pics.add(new PicInfo(server.baseUrl() + "pics/logo.png", PicInfo.PIC_URL));
        Bundle extras = new Bundle();
        // Position 2 opens on the third picture, so the counter reads 3/3.
        extras.putInt("intent_position", 2);
        extras.putParcelableArrayList("intent_images", pics);
        PreviewImagePagerActivity preview = Robolectric.buildActivity(PreviewImagePagerActivity.class,
                new Intent(app, PreviewImagePagerActivity.class).putExtras(extras)).setup().get();
        idle();
        TextView counter = preview.findViewById(R.id.counter);
        assertEquals("3/3", counter.getText().toString());

        preview.findViewById(R.id.delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting the URL picture at index 2 leaves 2 pages, and the pager stays on the new last
        // one, index 1.
        assertEquals("2/2", counter.getText().toString());
        ViewPager pager = preview.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        // Back returns RESULT_OK with the shortened list instead of cancelling, so the caller sees
        // the deletion. b is the second of the two left.
        preview.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        ArrayList<PicInfo> left = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("intent_images");
        assertEquals(2, left.size());
        assertEquals(b, left.get(1).getPath());
    }

    /** The system's permission screen answers the request the app's permission stand-in made. */
    private void answerPermissions(Activity activity, boolean grant) {
        answerPermissions(activity, name -> grant);
    }

    /** As above, granting the asked permissions the user allows and denying the others. */
    private void answerPermissions(Activity activity, Predicate<String> allows) {
        idle();
        // The request is peeked first so its action can be checked. It is then taken off both the
        // for-result queue and the plain queue, since both hold it, so later
        // getNextStartedActivity calls see only what the screen starts after the answer.
        Intent request = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
        shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity();
        // The names come from the request itself, so the screen's own permission list decides what
        // gets answered.
        String[] names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            // Allowed permissions are also granted to the app, so a later permission check agrees
            // with the results sent back. Denied ones stay ungranted.
            results[i] = allows.test(names[i]) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            if (allows.test(names[i])) {
                shadowOf(app).grantPermissions(names[i]);
            }
        }
        // Names and results go back under the framework's extra keys, the way the system's
        // permission screen answers a request.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
        idle();
    }

    private GestureImagePagerActivity openViewer() {
        // MedicalRecordDetailActivity's viewer intent for the second of two pictures.
        Bundle bundle = new Bundle();
        // Opens on the second of the two URLs, index 1, so the first page is a neighbour the test
        // can page back to.
        bundle.putInt("intent_position", 1);
        bundle.putStringArray("intent_images",
                new String[] {server.baseUrl() + "pics/logo_120.png", server.baseUrl() + "pics/logo.png"});
        GestureImagePagerActivity viewer = Robolectric.buildActivity(GestureImagePagerActivity.class,
                new Intent(app, GestureImagePagerActivity.class).putExtras(bundle)).setup().get();
        idle();
        return viewer;
    }

    /** The page the pager shows: the one at its scroll position. */
    private View currentPage(ViewPager pager) {
        // ViewPager also keeps neighbouring pages as children, in no page order. The shown page is
        // therefore the child whose left edge sits at the pager's scroll position, and finding
        // none fails the test.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no current page");
    }

    @Test
    public void viewerPagesSavesToTheGalleryAfterThePermissionAndClosesOnATap() throws Exception {
        GestureImagePagerActivity viewer = openViewer();
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.indicator).getVisibility());
        View page = currentPage(pager);
        View save = page.findViewById(R.id.saveIv);
        // The save button appears only after the picture has loaded, which happens off the test's
        // call.
        waitUntil(() -> save.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, page.findViewById(R.id.loadingIv).getVisibility());
        assertTrue(((ImageView) page.findViewById(R.id.fullIv)).getDrawable() != null);

        save.performClick();
        answerPermissions(viewer, true);
        waitForToast("图片已保存到相册");
        // The saved name is medical_ plus the last URL segment, so logo.png gives
        // medical_logo.png. Its bytes must equal the served ones, so the download is stored as is,
        // not re-encoded.
        File saved = new File(AppConfig.PICTURE_DIR + "medical_logo.png");
        byte[] served;
        try (InputStream in = new URL(server.baseUrl() + "pics/logo.png").openStream()) {
            served = in.readAllBytes();
        }
        assertArrayEquals(served, Files.readAllBytes(saved.toPath()));
        // The newest broadcast asks the media scanner to index the new file, so the gallery lists
        // it.
        Intent scan = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());

        pager.setCurrentItem(0, false);
        idle();
        View first = currentPage(pager).findViewById(R.id.fullIv);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart make one tap. The viewer does not close at once, because a
        // second tap could still turn it into a double tap. It counts as a single tap, and the
        // viewer finishes, only after the double-tap timeout has passed.
        first.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        first.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        assertFalse(viewer.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void permissionAlwaysDeniedOffersTheAppSettings() {
        GestureImagePagerActivity viewer = openViewer();
        View save = currentPage((ViewPager) viewer.findViewById(R.id.pager)).findViewById(R.id.saveIv);
        waitUntil(() -> save.getVisibility() == View.VISIBLE);

        // Denied, the system may still ask again: the dialog's OK asks once more.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, true);
        save.performClick();
        answerPermissions(viewer, false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("存储权限已被拒绝，请在设置中开启", shadowOf(dialog).getMessage().toString());
        confirm(dialog);

        // Denied for good this time: OK opens the app's page in the system settings.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE, false);
        answerPermissions(viewer, false);
        AlertDialog always = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(always != dialog);
        confirm(always);
        Intent settings = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storageAllowedOnlyInPartOpensNoAlbum() {
        ReportUserActivity report = open(ReportUserActivity.class, new Intent(app, ReportUserActivity.class));
        click(report, R.id.photo_layout);
        popupClick(R.id.album_linear);
        // Only READ_EXTERNAL_STORAGE is allowed; every other storage permission in the request is
        // denied. The screen shows a dialog and starts nothing, and the null check is meaningful
        // because answerPermissions has already drained the request itself.
        answerPermissions(report, Manifest.permission.READ_EXTERNAL_STORAGE::equals);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNull(shadowOf(report).getNextStartedActivity());
    }

    @Test
    public void nameEditRefusesAnEmptyNameAndReturnsTheNewOne() {
        UpdateNickNameActivity edit = Robolectric.buildActivity(UpdateNickNameActivity.class,
                new Intent(app, UpdateNickNameActivity.class).putExtra("intent_name", "Old name")).setup().get();
        EditText name = edit.findViewById(R.id.name);
        assertEquals("Old name", name.getText().toString());
        // The cursor starts after the old name, at 8.
        assertEquals("Old name".length(), name.getSelectionStart());

        // A name of blanks is refused with a toast, the field is emptied, and the screen stays
        // open.
        name.setText("   ");
        edit.findViewById(R.id.modifyname_next).performClick();
        assertEquals("请输入名称", ShadowToast.getTextOfLatestToast());
        assertEquals("", name.getText().toString());
        assertFalse(edit.isFinishing());

        // Surrounding spaces are trimmed from the returned name.
        name.setText("  New name ");
        edit.findViewById(R.id.modifyname_next).performClick();
        assertTrue(edit.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        assertEquals("New name", shadowOf(edit).getResultIntent().getStringExtra("intent_name"));
    }

    @Test
    public void cropRefusesAnUnreadablePictureAndDiscardsOnBack() {
        // A damaged picture file: the decoder gives nothing, as Android's does.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The damaged file goes into the folder that putPicture used for a.png.
        File damaged = new File(new File(putPicture("DCIM", "a.png", Color.RED)).getParent(), "damaged.jpg");
        try {
            Files.write(damaged.toPath(), "not a picture".getBytes());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        ImageFilterCropActivity unreadable = Robolectric.buildActivity(ImageFilterCropActivity.class,
                new Intent(app, ImageFilterCropActivity.class).putExtra("intent_path", damaged.getPath())).setup().get();
        // An unreadable picture ends the screen during setup with a toast and RESULT_CANCELED, so
        // the caller gets no path.
        assertEquals("图片加载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(unreadable.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(unreadable).getResultCode());

        ImageFilterCropActivity crop = Robolectric.buildActivity(ImageFilterCropActivity.class,
                new Intent(app, ImageFilterCropActivity.class).putExtra("intent_path",
                        putPicture("DCIM", "a.png", Color.RED))).setup().get();
        // Leaving by the back arrow asks for confirmation, then cancels, and the crop is
        // discarded.
        crop.findViewById(R.id.nt_left_iv).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(crop.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(crop).getResultCode());
    }

    @Test
    public void previewDeletingTheLastPictureClosesWithAnEmptyList() {
        ArrayList<PicInfo> pics = new ArrayList<>();
        pics.add(new PicInfo(putPicture("DCIM", "a.png", Color.RED), PicInfo.PIC_SDFILE));
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("intent_images", pics);
        PreviewImagePagerActivity preview = Robolectric.buildActivity(PreviewImagePagerActivity.class,
                new Intent(app, PreviewImagePagerActivity.class).putExtras(extras)).setup().get();
        // With only one picture the counter is hidden. With no intent_position given, the preview
        // opens on index 0.
        assertEquals(View.GONE, preview.findViewById(R.id.counter).getVisibility());
        preview.findViewById(R.id.delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        // Deleting the only picture closes the preview with RESULT_OK and an empty list, not a
        // cancel, so the caller learns of the deletion.
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        assertTrue(shadowOf(preview).getResultIntent().getParcelableArrayListExtra("intent_images").isEmpty());
    }

    @Test
    public void previewClosedByATapAfterADeleteReturnsTheChangedList() {
        ArrayList<PicInfo> pics = new ArrayList<>();
        pics.add(new PicInfo(putPicture("DCIM", "a.png", Color.RED), PicInfo.PIC_SDFILE));
        String b = putPicture("DCIM", "b.png", Color.GREEN);
        pics.add(new PicInfo(b, PicInfo.PIC_SDFILE));
        Bundle extras = new Bundle();
        extras.putParcelableArrayList("intent_images", pics);
        PreviewImagePagerActivity preview = Robolectric.buildActivity(PreviewImagePagerActivity.class,
                new Intent(app, PreviewImagePagerActivity.class).putExtras(extras)).setup().get();
        preview.findViewById(R.id.delete).performClick();
        confirm(ShadowAlertDialog.getLatestAlertDialog());
        idle();
        // After a, at index 0, is deleted, the pager shows b. A single tap, confirmed after the
        // double-tap timeout, closes the preview and still returns the shortened list.
        View left = currentPage(preview.findViewById(R.id.pager)).findViewById(R.id.image);
        long now = SystemClock.uptimeMillis();
        left.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 50, 50, 0));
        left.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 50, 50, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getDoubleTapTimeout() + 50));
        assertTrue(preview.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
        ArrayList<PicInfo> kept = shadowOf(preview).getResultIntent().getParcelableArrayListExtra("intent_images");
        assertEquals(1, kept.size());
        assertEquals(b, kept.get(0).getPath());
    }

    @Test
    public void viewerHidesSaveForTheAlbumAndReportsAPictureItCannotSave() {
        // The album's grid tap: one local picture, no download.
        String a = putPicture("DCIM", "a.png", Color.RED);
        AlbumImageFileActivity album = Robolectric.buildActivity(AlbumImageFileActivity.class,
                new Intent(app, AlbumImageFileActivity.class).putExtras(new Bundle())).setup().get();
        idle();
        GridView grid = album.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        GestureImagePagerActivity local = Robolectric.buildActivity(GestureImagePagerActivity.class,
                shadowOf(album).getNextStartedActivity()).setup().get();
        ViewPager pager = local.findViewById(R.id.pager);
        assertEquals(1, pager.getAdapter().getCount());
        assertEquals(View.GONE, local.findViewById(R.id.indicator).getVisibility());
        View page = currentPage(pager);
        waitUntil(() -> page.findViewById(R.id.loadingIv).getVisibility() == View.GONE);
        // A local file has nothing to download, so save stays hidden once loading ends.
        assertEquals(View.GONE, page.findViewById(R.id.saveIv).getVisibility());

        // A picture the server does not have: save shows, permission already given, saving fails.
        shadowOf(app).grantPermissions(PermissionConstants.storagePermissions);
        Bundle bundle = new Bundle();
        bundle.putStringArray("intent_images", new String[] {server.baseUrl() + "pics/gone.jpg"});
        GestureImagePagerActivity viewer = Robolectric.buildActivity(GestureImagePagerActivity.class,
                new Intent(app, GestureImagePagerActivity.class).putExtras(bundle)).setup().get();
        View save = currentPage((ViewPager) viewer.findViewById(R.id.pager)).findViewById(R.id.saveIv);
        waitUntil(() -> save.getVisibility() == View.VISIBLE);
        save.performClick();
        waitForToast("图片保存失败");
        assertNull(shadowOf(viewer).getNextStartedActivity());
    }
}
