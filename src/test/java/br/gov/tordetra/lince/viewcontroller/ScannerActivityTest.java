/*
 * Tests the scanner screen before any code is read. It checks the camera permission request and
 * what happens on refusal, the toolbar menu with its flash and settings items, and the tip shown
 * after 15 s without a result. start grants the camera permission, when asked, before the screen
 * is built. menu idles the main looper so the toolbar menu is read after the screen's pending
 * updates.
 */
package br.gov.tordetra.lince.viewcontroller;

import static br.gov.tordetra.lince.viewcontroller.ScanTest.string;
import static br.gov.tordetra.lince.viewcontroller.ScanTest.texts;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.TestDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/** The scanner screen before a code is read: the camera permission, its menu and the reading-problems tip. */
@RunWith(RobolectricTestRunner.class)
public class ScannerActivityTest {
    @Before
    public void device() {
        TestDevice.setUp();
    }

    private static ScannerActivity start(boolean camera) {
        // Granted before setup, since the screen checks the permission as it starts; without it
        // the screen asks for it.
        if (camera) shadowOf(TestDevice.context).grantPermissions(Manifest.permission.CAMERA);
        return Robolectric.buildActivity(ScannerActivity.class).setup().get();
    }

    /** The toolbar's menu, as the user sees it. */
    private static Menu menu(ScannerActivity scanner) {
        // Runs pending main-thread work first, so menu changes the screen posted, such as hiding
        // the flash item, are in place.
        shadowOf(Looper.getMainLooper()).idle();
        return ((Toolbar) scanner.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void withoutTheCameraItAsksThenExplainsAndOpensTheAppSettingsAndStopsAskingWhenRefusedForGood() {
        ScannerActivity scanner = start(false);
        assertArrayEquals(new String[] {Manifest.permission.CAMERA},
                shadowOf(scanner).getLastRequestedPermission().requestedPermissions);
        // Cleared so that the next started activity read is the settings screen.
        shadowOf(scanner).clearNextStartedActivities(); // the prompt

        // Refused: the rationale is due now
        shadowOf(TestDevice.context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        // The refusal is delivered straight to the screen's callback.
        scanner.onRequestPermissionsResult(345, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Only the title, the first text of the dialog, is checked.
        assertEquals(string(R.string.permission_required_title), texts(dialog.getWindow().getDecorView()).get(0));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work of the button's click, which starts the settings screen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(scanner).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + TestDevice.context.getPackageName(), settings.getDataString());

        // Refused for good at a later prompt (no rationale now): it asks no more, as the phone would refuse at once
        shadowOf(TestDevice.context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, false);
        // Kept to check by identity that the refusal below adds no new request.
        ShadowActivity.PermissionsRequest asked = shadowOf(scanner).getLastRequestedPermission();
        scanner.onRequestPermissionsResult(345, new String[] {Manifest.permission.CAMERA}, new int[] {PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(scanner).getLastRequestedPermission());
    }

    @Test
    public void flashItemTogglesItsIconAndHidesWithoutAFlashAndSettingsOpen() {
        // The feature is set before the screen starts so that the menu offers the flash item.
        shadowOf(TestDevice.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        ScannerActivity scanner = start(true);
        MenuItem flash = menu(scanner).findItem(R.id.menu_flash);
        assertTrue(flash.isVisible());
        // The icon starts as flash off; selecting the item switches it to on and turns the torch
        // on.
        assertEquals(R.drawable.ic_flash_off, shadowOf(flash.getIcon()).getCreatedFromResId());
        assertTrue(scanner.onOptionsItemSelected(flash));
        assertEquals(R.drawable.ic_flash_on, shadowOf(flash.getIcon()).getCreatedFromResId());
        assertTrue(scanner.scannerManager.isTorchOn());

        // The settings item is handled and starts the settings screen.
        assertTrue(scanner.onOptionsItemSelected(menu(scanner).findItem(R.id.menu_settings)));
        assertEquals(SettingsActivity.class.getName(), shadowOf(scanner).getNextStartedActivity().getComponent().getClassName());

        shadowOf(TestDevice.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, false);
        // A new screen on a device without a flash hides the item.
        assertFalse(menu(start(true)).findItem(R.id.menu_flash).isVisible());
    }

    @Test
    public void after15sWithoutAResultTheTipShowsAndItsActionOpensTheScanningTips() {
        ScannerActivity scanner = start(true);
        // At 14.9 s the tip is neither shown nor queued; 200 ms later, past 15 s, it is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(14_900));
        assertFalse(scanner.snackbar.isShownOrQueued());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(scanner.snackbar.isShown());
        // The snackbar's action button opens the tutorial with the scanning tips.
        scanner.snackbar.getView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        Intent tips = shadowOf(scanner).getNextStartedActivity();
        // The tutorial receives the tips' title array id under TITLES_ID; 0 would mean the extra
        // was missing.
        assertEquals(R.array.scanning_tips_titles, tips.getIntExtra(TutorialPagerActivity.TITLES_ID, 0));
    }
}
