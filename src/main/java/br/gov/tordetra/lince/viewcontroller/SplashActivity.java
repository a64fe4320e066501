/*
 * Routes the app at launch each time the splash resumes. On first run it loads the bundled
 * templates through DownloaderManagerService and waits for its local broadcast. On later runs it
 * optionally starts a template download, then either opens ScannerActivity after a pause or shows
 * the tutorial. openTutorial writes both first-time flags as false, so later runs take the scanner
 * path. Every startActivity call from this class is given the custom enter/exit animation.
 */
package br.gov.tordetra.lince.viewcontroller;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.scan.MultiDismissListener;
import app.sync.AppPreferences;
import app.sync.DialogHelper;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.service.DownloaderManagerService;

import java.util.Objects;

/**
 * Simple splash screen.
 */
@SuppressLint("CustomSplashScreen")
public class SplashActivity extends Activity {

    public static final int DEFAULT_VALUE = 0;

    public AppPreferences settingsStore;
    /**
     * Registered in onResume only on first run. It is removed in onPause or once a load succeeds.
     */
    public DownloadResultReceiver resultReceiver;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsStore = new AppPreferences(this);
        // Created once so that register and unregister calls always refer to the same instance.
        resultReceiver = new DownloadResultReceiver();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // Check if it is the first time that the app is running
        boolean firstRun = settingsStore.preferences.getBoolean("IsFirstTimeLaunch", true);

        if (firstRun) {
            // On the first run, wait for the local templates to load before continuing
            IntentFilter statusIntentFilter = new IntentFilter("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE");
            // Sets the filter for Broadcast Intents that this activity is interested in
            LocalBroadcastManager.getInstance(this).registerReceiver(
                            resultReceiver,
                            statusIntentFilter);
            Intent downloadIntent = new Intent(this, DownloaderManagerService.class);
            downloadIntent.setAction("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_LOCAL");
            startService(downloadIntent);
        } else {
            // When updates are off, no download starts, and the app goes straight to the scanner
            // or the tutorial.
            if (settingsStore.isTemplateUpdateEnabled()) {
                Log.i("Splash", "Atualizações ativadas, verificando novos modelos");
                Intent downloadIntent = new Intent(this, DownloaderManagerService.class);
                downloadIntent.setAction("br.gov.tordetra.lince.service.DownloaderManagerService.DOWNLOAD");
                startService(downloadIntent);
            } else {
                Log.i("Splash", "Atualizações desativadas, pulando tarefa de atualização");
            }
            boolean firstTimeNameChange = settingsStore.preferences.getBoolean("IsFirstTimeNameChange", true);
            // IsFirstTimeNameChange defaults to true, which sends the user to the tutorial. Once
            // openTutorial writes false, later runs reach the scanner after 1800 ms.
            if (!firstTimeNameChange) {
                // Hold the splash screen for a while
                new Handler().postDelayed(() -> {
                    startActivity(new Intent(this, ScannerActivity.class));
                    // Finishing removes the splash from the back stack, so pressing back from the
                    // scanner does not return here.
                    finish();
                }, 1800);
            } else {
                openTutorial();
            }
        }
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Must call unregister here to avoid interfering with other BroadcastReceivers
        LocalBroadcastManager.getInstance(this).unregisterReceiver(resultReceiver);
    }

    // Falls back to a plain start when the custom animation is rejected
    @Override
    public final void startActivity(Intent intent) {
        try {
            // Both animation resources are passed as options; the plain start in the catch runs
            // only if these options are rejected.
            super.startActivity(intent,
                    ActivityOptions.makeCustomAnimation(SplashActivity.this, R.anim.transition_enter, R.anim.transition_exit)
                            .toBundle());
        } catch (IllegalArgumentException e) {
            super.startActivity(intent);
        }
    }

    @SuppressLint("UnspecifiedImmutableFlag")
    public final void openTutorial() {
        Intent tutorialIntent = new Intent(this, TutorialPagerActivity.class);
        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.titles_id", R.array.first_time_tutorial_titles);
        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.descriptions_id", R.array.first_time_tutorial_descriptions);
        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.icons_id", R.array.first_time_tutorial_icons);
        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.ok_button_visibility", R.array.first_time_tutorial_ok_button);
        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.tutorial_intent_origin", "FIRST_TUTORIAL");

        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        scannerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // FLAG_IMMUTABLE is added from API 23 (M) on. FLAG_UPDATE_CURRENT makes an existing
        // matching PendingIntent take this intent's extras.
        int intentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            intentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, scannerIntent, intentFlags);

        tutorialIntent.putExtra("br.gov.tordetra.lince.viewcontroller.TutorialPagerActivity.intent", pendingIntent);

        // Save the variables locally
        SharedPreferences.Editor editor = settingsStore.preferences.edit();
        // Both flags are written before leaving, so the next launch skips the first-run load and
        // the tutorial. apply saves them asynchronously.
        editor.putBoolean("IsFirstTimeLaunch", false);
        editor.putBoolean("IsFirstTimeNameChange", false);
        editor.apply();

        startActivity(tutorialIntent);
        finish();
    }

    // This is the receiver that handles the first run's content loading intent
    public final class DownloadResultReceiver extends BroadcastReceiver {
        public final SplashActivity splashActivity = SplashActivity.this;

        /**
         * This method is called by the system when a broadcast Intent is matched by this class's
         * intent filters
         * @param context The context in which the receiver is running.
         * @param intent The Intent being received.
         */
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Gets status from the IntentService
            String taskType = intent.getStringExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_TYPE");
            String result = intent.getStringExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT");
            // A broadcast without a result throws NullPointerException here rather than falling
            // into the switch.
            Objects.requireNonNull(result);
            switch (result) {
                case "error":
                    // A failed local load falls back to a network download. The receiver stays
                    // registered, so any later LOAD_COMPLETE broadcast is handled here too. A
                    // failure with any other type shows the storage error dialog.
                    if ("local".equals(taskType)) {
                        Intent downloadIntent = new Intent(SplashActivity.this, DownloaderManagerService.class);
                        downloadIntent.setAction("br.gov.tordetra.lince.service.DownloaderManagerService.DOWNLOAD");
                        startService(downloadIntent);
                    } else {
                        DialogHelper.showDialog("", "O Vio não pôde ler os modelos de documentos, verifique seu espaço de armazenamento e tente mais tarde",
                                new MultiDismissListener(this, 1), SplashActivity.this);
                    }
                    break;
                case "success":
                    // Since the load was complete with success we no longer need to listen to broadcasts
                    LocalBroadcastManager.getInstance(SplashActivity.this).unregisterReceiver(
                            resultReceiver);

                    // After a successful local load, a network download is also started before the
                    // tutorial opens; a success of any other type goes straight to the tutorial.
                    if ("local".equals(taskType)) {
                        Intent downloadIntent = new Intent(SplashActivity.this, DownloaderManagerService.class);
                        downloadIntent.setAction("br.gov.tordetra.lince.service.DownloaderManagerService.DOWNLOAD");
                        startService(downloadIntent);
                    }

                    openTutorial();
                    break;
                default:
                    // Results other than "error" and "success" are ignored.
                    break;
            }
        }
    }
}
