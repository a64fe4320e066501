/*
 * Keeps signing certificates in a local SQLite table and refreshes them from either the bundled
 * assets or a server. JSON text or a network response is parsed into Certificate arrays by one
 * shared Gson with a fixed date pattern. Each save runs on AsyncTask's serial executor and
 * replaces the whole table in one transaction. After a successful save, DownloaderManagerService
 * goes on to load the templates from the same source. A mode number travels with the data to say
 * where it came from: 1 for assets, 2 for the server. A WorkManager job can be scheduled to
 * download certificates once a network is available, and stored rows are read back by group.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import br.gov.tordetra.lince.R;
import br.gov.tordetra.lince.reader.entity.Certificate;
import br.gov.tordetra.lince.reader.entity.CertificateGroup;
import br.gov.tordetra.lince.reader.entity.Valid;
import br.gov.tordetra.lince.service.CertificateDownloadWorker;
import br.gov.tordetra.lince.service.DownloaderManagerService;

import database.TemplateDatabaseHelper;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.Volley;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public final class CertificateManager {
    public static final Companion Companion;
    /**
     * Shared by saveFromJson and CertificateRequest, so asset data and server data are parsed with
     * the same date pattern.
     */
    public static final Gson gson;
    /**
     * The one shared manager, created when the class loads and returned by Companion.getInstance.
     */
    public static CertificateManager instance;

    static {
        Companion = new Companion();
        final GsonBuilder builder = new GsonBuilder();
        builder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        gson = builder.create();
        instance = new CertificateManager();
    }

    /**
     * Cancels every job with the certificate download tag, whether queued or running.
     * scheduleDownload calls this first, so a new schedule replaces the old one instead of adding
     * to it.
     */
    public final void cancelDownloadWork(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        final WorkManager workManager = WorkManager.getInstance(context);
        Objects.requireNonNull(workManager);
        workManager.cancelAllWorkByTag("certificate-download-work");
    }

    /**
     * Returns false for a null array, or when an SQLException stops the save; in that case the
     * transaction ends unmarked and the old rows stay. Returns true after the loop. An empty array
     * empties the table and still returns true.
     */
    public final boolean saveCertificates(final Context context, final Certificate[] certificates) {
        Intrinsics.checkNotNullParameter(context, "context");
        final Context applicationContext = context.getApplicationContext();
        if (certificates != null) {
            final SQLiteDatabase writableDatabase = new TemplateDatabaseHelper(applicationContext).getWritableDatabase();
            writableDatabase.beginTransaction();
            try {
                // The stored certificates are replaced as a whole
                writableDatabase.execSQL("DELETE FROM certificate");
                // One ContentValues is reused and cleared for each certificate, so a null group or
                // date leaves its column out of the insert instead of carrying the previous
                // certificate's value.
                final ContentValues values = new ContentValues();
                for (final Certificate certificate : certificates) {
                    values.clear();
                    values.put("certificate_online_id", certificate.getId());
                    values.put("certificate_public_key", certificate.getPublicKey());
                    final CertificateGroup group = certificate.getGroup();
                    if (group != null) {
                        values.put("certificate_group_id", group.getId());
                    }
                    final Valid valid = certificate.getValid();
                    if (valid != null) {
                        final Date from = valid.getFrom();
                        if (from != null) {
                            // Dates are stored as epoch milliseconds; a Date one second after the
                            // epoch is stored as 1000, and getCertificatesByGroup turns it back
                            // into the same Date.
                            values.put("certificate_valid_from", Long.valueOf(from.getTime()));
                        }
                    }
                    final Valid valid1 = certificate.getValid();
                    if (valid1 != null) {
                        final Date until = valid1.getUntil();
                        if (until != null) {
                            values.put("certificate_valid_until", Long.valueOf(until.getTime()));
                        }
                    }
                    final Date createdAt = certificate.getCreatedAt();
                    if (createdAt != null) {
                        values.put("certificate_created_at", Long.valueOf(createdAt.getTime()));
                    }
                    final Date updatedAt = certificate.getUpdatedAt();
                    if (updatedAt != null) {
                        values.put("certificate_updated_at", Long.valueOf(updatedAt.getTime()));
                    }
                    final Date revokedAt = certificate.getRevokedAt();
                    if (revokedAt != null) {
                        values.put("certificate_revoked_at", Long.valueOf(revokedAt.getTime()));
                    }
                    // The row is inserted with the current values. A missing group id leaves that
                    // column empty, so getCertificatesByGroup never finds that row.
                    writableDatabase.insert("certificate", null, values);
                }
                // Marking success only after every insert means the delete and all inserts commit
                // together or not at all.
                writableDatabase.setTransactionSuccessful();
            } catch (SQLException e) {
                return false;
            } finally {
                // endTransaction commits only if setTransactionSuccessful ran. The database is
                // closed on every path, including the early return false in the catch.
                writableDatabase.endTransaction();
                writableDatabase.close();
            }
            return true;
        }
        return false;
    }

    /**
     * Queues a one-time CertificateDownloadWorker that WorkManager starts only when the device has
     * a connected network.
     */
    public final void scheduleDownload(final Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        cancelDownloadWork(context);
        final Constraints.Builder constraintsBuilder = new Constraints.Builder();
        constraintsBuilder.setRequiredNetworkType(NetworkType.CONNECTED);
        final Constraints constraints = constraintsBuilder.build();
        final WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(CertificateDownloadWorker.class);
        requestBuilder.setConstraints(constraints);
        final WorkRequest request = requestBuilder.addTag("certificate-download-work").build();
        Intrinsics.checkNotNullExpressionValue(request, "Builder(CertificateDownl\u2026\n                .build()");
        WorkManager.getInstance(context).enqueue(request);
    }

    /**
     * Returns the certificates whose group id equals groupId. It returns null, never an empty
     * list, when no row matches or when the query gives no cursor. The read runs inside a
     * transaction that is marked successful only when rows were found.
     */
    public final List<Certificate> getCertificatesByGroup(final Context context, final String groupId) {
        final SQLiteOpenHelper helper = new TemplateDatabaseHelper(context);
        final SQLiteDatabase readableDatabase = helper.getReadableDatabase();
        readableDatabase.beginTransaction();
        // The query is distinct, so identical rows come back once, and a null column list returns
        // every column for the index lookups below.
        final Cursor cursor = readableDatabase.query(true, "certificate", null, "certificate_group_id=?",
                new String[]{groupId}, null, null, null, null);
        ArrayList<Certificate> list;
        if (cursor != null) {
            try {
                if (cursor.getCount() > 0) {
                    list = new ArrayList<>(cursor.getCount());
                    final int onlineIdIndex = cursor.getColumnIndex("certificate_online_id");
                    final int groupIdIndex = cursor.getColumnIndex("certificate_group_id");
                    final int publicKeyIndex = cursor.getColumnIndex("certificate_public_key");
                    final int validFromIndex = cursor.getColumnIndex("certificate_valid_from");
                    final int validUntilIndex = cursor.getColumnIndex("certificate_valid_until");
                    final int createdAtIndex = cursor.getColumnIndex("certificate_created_at");
                    final int updatedAtIndex = cursor.getColumnIndex("certificate_updated_at");
                    final int revokedAtIndex = cursor.getColumnIndex("certificate_revoked_at");
                    while (cursor.moveToNext()) {
                        // A missing or zero timestamp is read as no date
                        final long validFrom = cursor.isNull(validFromIndex) ? 0L : cursor.getLong(validFromIndex);
                        final Date validFromDate = validFrom == 0L ? null : new Date(validFrom);
                        final long validUntil = cursor.isNull(validUntilIndex) ? 0L : cursor.getLong(validUntilIndex);
                        final Date validUntilDate = validUntil == 0L ? null : new Date(validUntil);
                        final long createdAt = cursor.isNull(createdAtIndex) ? 0L : cursor.getLong(createdAtIndex);
                        final Date createdAtDate = createdAt == 0L ? null : new Date(createdAt);
                        final long updatedAt = cursor.isNull(updatedAtIndex) ? 0L : cursor.getLong(updatedAtIndex);
                        final Date updatedAtDate = updatedAt == 0L ? null : new Date(updatedAt);
                        final long revokedAt = cursor.isNull(revokedAtIndex) ? 0L : cursor.getLong(revokedAtIndex);
                        final Date revokedAtDate = revokedAt == 0L ? null : new Date(revokedAt);
                        // The group is rebuilt from its id alone, and the five dates come from the
                        // zero-to-null rule above.
                        list.add(new Certificate(cursor.getString(onlineIdIndex),
                                new CertificateGroup(cursor.getString(groupIdIndex)), cursor.getString(publicKeyIndex),
                                new Valid(validFromDate, validUntilDate), createdAtDate, updatedAtDate, revokedAtDate));
                    }
                    readableDatabase.setTransactionSuccessful();
                } else {
                    list = null;
                }
            } catch (Throwable e) {
                // If reading throws, the cursor is closed with any closing error added as
                // suppressed to the original, and then the original error propagates to the
                // caller.
                try {
                    throw e;
                } finally {
                    CloseableKt.closeFinally(cursor, e);
                }
            }
            CloseableKt.closeFinally(cursor, null);
        } else {
            list = null;
        }
        // Ends the transaction and closes the helper on the normal path, whether rows were found
        // or not.
        readableDatabase.endTransaction();
        helper.close();
        return list;
    }

    /**
     * Mode 1 marks data from the bundled assets. On a JSON error of the caught type nothing is saved
     * and the callback service broadcasts a local load error.
     */
    public final void saveFromJson(final Context context, final String json, final SaveCallback callback) {
        try {
            final Certificate[] certificates = gson.fromJson(json, Certificate[].class);
            Intrinsics.checkNotNullExpressionValue(certificates, "GSON_MANAGER.fromJson(ce\u2026Certificate>::class.java)");
            // Mode 1 tells the save task that the data came from the bundled assets, so a
            // successful save loads the bundled templates next.
            executeSave(context, certificates, callback, 1);
        } catch (JsonSyntaxException e) {
            Log.w("CertificateManager", "Falha ao processar objeto JSON", e);
            ((DownloaderManagerService) callback).sendLoadErrorBroadcast(1);
        }
    }

    /**
     * Arguments go in the fixed order certificates, context, manager, and doInBackground unpacks
     * them by position. The serial executor makes each save wait for the one before it.
     */
    public final void executeSave(final Context context, final Certificate[] certificates, final SaveCallback callback,
            final int mode) {
        new CertificateSaveTask(mode, callback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, certificates, context, this);
    }

    /**
     * Saves on a background thread, then chooses the next step on the main thread from the save
     * result and the mode.
     */
    public static final class CertificateSaveTask extends AsyncTask<Object, Void, Boolean> {
        public final int mode;
        public final SaveCallback callback;

        public CertificateSaveTask(final int mode, final SaveCallback callback) {
            this.mode = mode;
            this.callback = callback;
        }

        @Override
        public final Boolean doInBackground(final Object... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // The casts depend on the argument order in executeSave; a different order fails here
            // with a ClassCastException.
            return ((CertificateManager)params[2]).saveCertificates((Context)params[1], (Certificate[])params[0]);
        }

        @Override
        public final void onPostExecute(final Boolean saved) {
            try {
                // With no callback, the save result is dropped and nothing follows.
                if (this.callback != null) {
                    // doInBackground boxes a primitive boolean, so saved is not null when this
                    // runs.
                    Intrinsics.checkNotNull(saved);
                    if (saved) {
                        final SaveCallback callback = this.callback;
                        final int mode = this.mode;
                        // Every SaveCallback is treated as a DownloaderManagerService; any other
                        // implementation fails on this cast.
                        final DownloaderManagerService service = (DownloaderManagerService) callback;
                        Objects.requireNonNull(service);
                        // After a successful save, a mode other than 1 or 2 does nothing more.
                        if (mode != 1) {
                            if (mode == 2) {
                                // Certificates came from the server, so fetch the templates from there too
                                final TemplateManager templateManager = TemplateManager.instance;
                                final Context applicationContext = service.getApplicationContext();
                                final StringBuilder url = new StringBuilder();
                                // The templates URL is the server base string followed by the
                                // templates path, joined without any separator added here.
                                url.append(service.getString(R.string.lince_server_base));
                                url.append(service.getString(R.string.lince_server_templates));
                                final RequestQueue queue = Volley.newRequestQueue(applicationContext);
                                // Type 1 selects the template branch of both callbacks. Downloaded
                                // templates are therefore saved with mode 2, and a failed request
                                // broadcasts a template load error with 2.
                                final ServiceSuccessCallback successCallback = new ServiceSuccessCallback(templateManager, applicationContext, service, 1);
                                final ServiceErrorCallback errorCallback = new ServiceErrorCallback(service, 1);
                                queue.add(new TemplateManager.TemplateRequest(url.toString(), successCallback, errorCallback));
                                queue.start();
                            }
                        }
                        else {
                            // Certificates came from the bundled assets, so load the bundled templates
                            final TemplateManager templateManager = TemplateManager.instance;
                            final AssetManager assets = service.getAssets();
                            // The asset is opened for sequential streaming, which is all the
                            // reader loop below needs.
                            final InputStream input = assets.open(service.getString(R.string.templates_path), AssetManager.ACCESS_STREAMING);
                            try {
                                try {
                                    final InputStreamReader inputStreamReader = new InputStreamReader(input);
                                    final StringBuilder text = new StringBuilder();
                                    final char[] buffer = new char[1024];
                                    // Only the count characters just read are appended. For example, a
                                    // 2500-character file is read as 1024, 1024 and 452, and the
                                    // last chunk adds no leftovers from the previous one.
                                    for (int count = inputStreamReader.read(buffer, 0, 1024); count != -1; count = inputStreamReader.read(buffer, 0, 1024)) {
                                        text.append(buffer, 0, count);
                                    }
                                    final String json = text.toString();
                                    Intrinsics.checkNotNullExpressionValue(json, "sb.toString()");
                                    // The service is passed both as the context and as the
                                    // template callback, so the template save reports back to the
                                    // same service.
                                    templateManager.saveFromJson(service, json, service);
                                }
                                catch (IOException ex) {
                                    // A read error saves no templates and broadcasts a local load
                                    // error with mode 1. The stream is still closed by the call
                                    // after this try.
                                    Log.w("TemplateManager", "Erro lendo templates locais", ex);
                                    service.sendLoadErrorBroadcast(1);
                                }
                            }
                            catch (Throwable e) {
                                try {
                                    // Any other throwable from the read closes the stream with
                                    // that error attached, then reaches the outer catch.
                                    throw e;
                                }
                                finally {
                                    CloseableKt.closeFinally(input, e);
                                }
                            }
                            CloseableKt.closeFinally(input, null);
                        }
                    }
                    else {
                        ((DownloaderManagerService)this.callback).sendErrorBroadcast(this.mode);
                    }
                }
            } catch (Throwable t) {
                // Anything thrown above, including an IOException from opening the asset, is
                // rethrown unchanged, even though onPostExecute declares no checked exceptions.
                throw sneakyThrow(t);
            }
        }

        // Rethrows a checked exception without declaring it
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
            // The cast to T is erased at run time, so the original throwable is thrown as is. The
            // RuntimeException return type only lets the caller write throw.
            throw (T) thrown;
        }
    }

    /**
     * Volley request that decodes the response body into a Certificate array with the shared Gson.
     */
    public static final class CertificateRequest extends Request<Certificate[]> {
        public final Response.Listener<Certificate[]> listener;

        public CertificateRequest(final String url, final Response.Listener<Certificate[]> listener, final Response.ErrorListener errorListener) {
            super(url, errorListener);
            Intrinsics.checkNotNullParameter(url, "url");
            this.listener = listener;
        }

        @Override
        public final void deliverResponse(final Certificate[] response) {
            Intrinsics.checkNotNullParameter(response, "response");
            final Response.Listener<Certificate[]> listener = this.listener;
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override
        public final Response<Certificate[]> parseNetworkResponse(final NetworkResponse networkResponse) {
            Response<Certificate[]> response;
            // Only status 200 is parsed. Any other status that reaches here, such as 204, becomes
            // a ParseError that carries the raw response.
            if (networkResponse.statusCode == 200) {
                try {
                    final Map<String, String> headers = networkResponse.headers;
                    Charset charset;
                    if (headers != null) {
                        // Takes the charset from the Content-Type header, or Volley's default when
                        // the header names none. UTF-8 is used only when there are no headers at
                        // all.
                        charset = Charset.forName(HttpHeaderParser.parseCharset(headers));
                    }
                    else {
                        charset = Charset.forName("UTF-8");
                    }
                    byte[] body;
                    if ((body = networkResponse.data) == null) {
                        // A missing body is decoded as an empty string.
                        body = new byte[0];
                    }
                    Intrinsics.checkNotNullExpressionValue(charset, "charset");
                    final String string = new String(body, charset);
                    final Certificate[] certificates = CertificateManager.gson.fromJson(string, Certificate[].class);
                    // Attaching the cache entry built from the response headers lets Volley's
                    // cache serve later requests according to those headers.
                    response = Response.success(certificates, HttpHeaderParser.parseCacheHeaders(networkResponse));
                    return response;
                }
                catch (Exception ex) {
                    final ParseError parseError = new ParseError(ex);
                    response = Response.error(parseError);
                    return response;
                }
            }
            final ParseError parseError2 = new ParseError(networkResponse);
            response = Response.error(parseError2);
            return response;
        }
    }

    /**
     * Marker type with no methods. Wherever a SaveCallback is used, it is cast to
     * DownloaderManagerService.
     */
    public interface SaveCallback {
    }

    public static final class Companion {
        public static CertificateManager getInstance() {
            return instance;
        }
    }
}
