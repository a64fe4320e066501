/*
 * Stores certificate templates in a local SQLite database and reads them back, and fetches or
 * schedules fetching them from the network. JSON from a Volley request or from a string is parsed
 * with a shared Gson into a Template array. That array is handed to a serial AsyncTask, which
 * replaces every stored row via saveTemplates. The task's outcome is reported as a local broadcast
 * through the callback, which is cast to DownloaderManagerService. findTemplate rebuilds Template
 * objects from the template and template_field tables, and WorkManager jobs tagged
 * "template-download-work" are cancelled and re-enqueued to run the download when a network is
 * connected.
 */
package app.sync;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import br.gov.tordetra.lince.reader.entity.CertificateGroup;
import br.gov.tordetra.lince.reader.entity.Field;
import br.gov.tordetra.lince.reader.entity.Image;
import br.gov.tordetra.lince.reader.entity.Owner;
import br.gov.tordetra.lince.reader.entity.Ratio;
import br.gov.tordetra.lince.reader.entity.Template;
import br.gov.tordetra.lince.reader.entity.Valid;
import br.gov.tordetra.lince.service.DownloaderManagerService;
import br.gov.tordetra.lince.service.TemplateDownloadWorker;

import kotlin.jvm.internal.Intrinsics;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import database.TemplateDatabaseHelper;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;

import com.android.volley.toolbox.HttpHeaderParser;

import kotlin.io.CloseableKt;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import androidx.work.Constraints;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Objects;

public final class TemplateManager {
    /**
     * Gives access to the shared instance below, so callers can reach it through
     * Companion.getInstance().
     */
    public static final Companion Companion = new Companion();
    /**
     * Shared manager created when the class loads; Companion.getInstance() returns it.
     */
    public static TemplateManager instance = new TemplateManager();

    /**
     * Built once in the static block so every parse uses the same date pattern.
     */
    public static final Gson GSON_MANAGER;

    /**
     * Has no methods; onPostExecute and saveFromJson cast any callback to DownloaderManagerService
     * to report results.
     */
    public interface TemplateCallback {
    }

    /**
     * Volley request that parses a JSON array of templates with GSON_MANAGER and passes the array
     * to the listener.
     */
    public static final class TemplateRequest extends Request<Template[]> {
        /**
         * May be null, in which case a parsed response is dropped.
         */
        public final Response.Listener<Template[]> listener;

        public TemplateRequest(String url, Response.Listener<Template[]> listener, Response.ErrorListener errorListener) {
            super(url, errorListener);
            Intrinsics.checkNotNullParameter(url, "url");
            this.listener = listener;
        }

        @Override
        public final void deliverResponse(Template[] response) {
            Intrinsics.checkNotNullParameter(response, "response");
            Response.Listener<Template[]> listener = this.listener;
            if (listener != null) {
                listener.onResponse(response);
            }
        }

        @Override
        public final Response<Template[]> parseNetworkResponse(NetworkResponse networkResponse) {
            if (networkResponse.statusCode == 200) {
                try {
                    // Uses the charset named in the response headers, falling back to the parser's
                    // default when none is given, and uses UTF-8 only when there are no headers at
                    // all.
                    Charset charset = networkResponse.headers != null ? Charset.forName(HttpHeaderParser.parseCharset(networkResponse.headers)) : Charset.forName("UTF-8");
                    byte[] body = networkResponse.data;
                    // A missing body is treated as empty, so the decoded JSON text is an empty
                    // string.
                    if (body == null) {
                        body = new byte[0];
                    }
                    Intrinsics.checkNotNullExpressionValue(charset, "charset");
                    Template[] templates = GSON_MANAGER.fromJson(new String(body, charset), Template[].class);
                    // Cache headers from the response decide how Volley may reuse this result.
                    Cache.Entry cacheEntry = HttpHeaderParser.parseCacheHeaders(networkResponse);
                    return Response.success(templates, cacheEntry);
                } catch (Exception e) {
                    return Response.error(new ParseError(e));
                }
            } else {
                return Response.error(new ParseError(networkResponse));
            }
        }
    }

    /**
     * Saves templates off the main thread, then reports the outcome through the callback, using
     * downloadType to tell which load the result belongs to.
     */
    public static final class SaveTemplatesTask extends AsyncTask<Object, Void, Boolean> {
        /**
         * 1 marks a load from a JSON string passed to saveFromJson and 2 a network download; these
         * select the LOAD_TYPE extra.
         */
        public final int downloadType;
        public final TemplateCallback callback;

        public SaveTemplatesTask(int downloadType, TemplateCallback callback) {
            this.downloadType = downloadType;
            this.callback = callback;
        }

        // params: the templates, the context and the manager that stores them
        @Override
        public final Boolean doInBackground(Object... params) {
            Intrinsics.checkNotNullParameter(params, "params");
            // The argument order must match runSaveTask: templates at index 0, context at 1 and
            // the manager at 2.
            return Boolean.valueOf(((TemplateManager) params[2]).saveTemplates((Context) params[1], (Template[]) params[0]));
        }

        @Override
        public final void onPostExecute(Boolean saved) {
            boolean succeeded = saved.booleanValue();
            TemplateCallback templateCallback = this.callback;
            if (templateCallback != null) {
                if (succeeded) {
                    int type = this.downloadType;
                    DownloaderManagerService downloaderManagerService = (DownloaderManagerService) templateCallback;
                    // Type 1 is reported with LOAD_TYPE "local" and type 2 with "download"; any
                    // other type sends no success broadcast but still stops the service.
                    if (type == 1) {
                        Intent intent = new Intent("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE");
                        intent.putExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_TYPE", "local");
                        intent.putExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT", "success");
                        LocalBroadcastManager.getInstance(downloaderManagerService).sendBroadcast(intent);
                    } else if (type == 2) {
                        Intent intent2 = new Intent("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_COMPLETE");
                        intent2.putExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_TYPE", "download");
                        intent2.putExtra("br.gov.tordetra.lince.service.DownloaderManagerService.LOAD_RESULT", "success");
                        LocalBroadcastManager.getInstance(downloaderManagerService).sendBroadcast(intent2);
                    }
                    // Stops the service only after a successful save; a failed save leaves it
                    // running and sends an error broadcast instead.
                    downloaderManagerService.stopSelf();
                    return;
                }
                ((DownloaderManagerService) templateCallback).sendLoadErrorBroadcast(this.downloadType);
            }
        }
    }

    static {
        GsonBuilder gsonBuilder = new GsonBuilder();
        // The quoted 'T' and 'Z' are literal characters, so a value like 2020-01-02T03:04:05Z is
        // matched as text, and the Z is not read as a zone offset.
        gsonBuilder.setDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        GSON_MANAGER = gsonBuilder.create();
    }

    /**
     * Returns the stored template whose online id matches, with its fields, or null when none
     * matches or reading fails.
     */
    public final Template findTemplate(Context context, long onlineId) {
        Intrinsics.checkNotNullParameter(context, "context");
        SQLiteOpenHelper templateDatabaseHelper = new TemplateDatabaseHelper(context);
        SQLiteDatabase readableDatabase = templateDatabaseHelper.getReadableDatabase();
        // The reads run inside a transaction that is only committed when no SQLException occurred.
        readableDatabase.beginTransaction();
        ArrayList<Template> templates = new ArrayList<>();
        // A negative id selects every template; only the first one is returned
        String selection = onlineId >= 0 ? "template_online_id=?" : null;
        String[] selectionArgs = onlineId >= 0 ? new String[]{String.valueOf(onlineId)} : null;
        try {
            // The first argument requests DISTINCT rows; the null column list returns every
            // column.
            Cursor query = readableDatabase.query(true, "template", null, selection, selectionArgs, null, null, null, null);
            if (query != null) {
                try {
                    while (query.moveToNext()) {
                        Long localId = Long.valueOf(query.getLong(query.getColumnIndex("_id")));
                        int widthIndex = query.getColumnIndex("template_image_width");
                        int heightIndex = query.getColumnIndex("template_image_height");
                        // Missing width or height become 0, so the Ratio always holds two numbers.
                        int width = query.isNull(widthIndex) ? 0 : query.getInt(widthIndex);
                        int height = query.isNull(heightIndex) ? 0 : query.getInt(heightIndex);
                        int validFromIndex = query.getColumnIndex("template_valid_from");
                        long validFromMillis = query.isNull(validFromIndex) ? 0L : query.getLong(validFromIndex);
                        // A stored value of 0 or NULL both come back as a null Date; for example a
                        // validFrom saved as epoch 0 reads back as null.
                        Date validFrom = validFromMillis == 0 ? null : new Date(validFromMillis);
                        int validUntilIndex = query.getColumnIndex("template_valid_until");
                        long validUntilMillis = query.isNull(validUntilIndex) ? 0L : query.getLong(validUntilIndex);
                        Date validUntil = validUntilMillis == 0 ? null : new Date(validUntilMillis);
                        int createdAtIndex = query.getColumnIndex("template_created_at");
                        long createdAtMillis = query.isNull(createdAtIndex) ? 0L : query.getLong(createdAtIndex);
                        Date createdAt = createdAtMillis == 0 ? null : new Date(createdAtMillis);
                        int updatedAtIndex = query.getColumnIndex("template_updated_at");
                        long updatedAtMillis = query.isNull(updatedAtIndex) ? 0L : query.getLong(updatedAtIndex);
                        Date updatedAt = updatedAtMillis == 0 ? null : new Date(updatedAtMillis);
                        int sandboxIndex = query.getColumnIndex("template_sandbox");
                        int sandbox = query.isNull(sandboxIndex) ? 0 : query.getInt(sandboxIndex);
                        // The Boolean passed last is true only when template_sandbox holds 1; NULL
                        // becomes 0 and so false.
                        Template template = new Template(Long.valueOf(query.getLong(query.getColumnIndex("template_online_id"))),
                                query.getString(query.getColumnIndex("template_name")),
                                new Owner(query.getString(query.getColumnIndex("template_owner_name"))),
                                new Image(new Ratio(Integer.valueOf(width), Integer.valueOf(height))),
                                null,
                                new CertificateGroup(query.getString(query.getColumnIndex("template_certificate_group_id"))),
                                new Valid(validFrom, validUntil), createdAt, updatedAt, Boolean.valueOf(sandbox == 1));
                        // Fields are linked by the template's local _id, not its online id,
                        // matching the id saveTemplates stores in field_template_id.
                        Cursor query2 = readableDatabase.query(true, "template_field", null, "field_template_id=?", new String[]{String.valueOf(localId)}, null, null, null, null);
                        if (query2 != null) {
                            try {
                                // With no field rows, setFields is never called, so the template
                                // keeps what the constructor gave it.
                                if (query2.getCount() > 0) {
                                    ArrayList<Field> fields = new ArrayList<>(query2.getCount());
                                    int nameIndex = query2.getColumnIndex("field_name");
                                    int labelIndex = query2.getColumnIndex("field_label");
                                    int hiddenIndex = query2.getColumnIndex("field_hidden");
                                    while (query2.moveToNext()) {
                                        // field_hidden is read as true only when it equals 1.
                                        fields.add(new Field(query2.getString(nameIndex), query2.getString(labelIndex), Boolean.valueOf(query2.getInt(hiddenIndex) == 1)));
                                    }
                                    template.setFields(fields);
                                }
                            } catch (Throwable fieldError) {
                                // closeFinally closes the cursor and attaches any close failure to
                                // the original error before it is rethrown.
                                CloseableKt.closeFinally(query2, fieldError);
                                throw fieldError;
                            }
                            CloseableKt.closeFinally(query2, null);
                        }
                        templates.add(template);
                    }
                } catch (Throwable templateError) {
                    CloseableKt.closeFinally(query, templateError);
                    throw templateError;
                }
                CloseableKt.closeFinally(query, null);
            }
            readableDatabase.setTransactionSuccessful();
        } catch (SQLException e) {
            Log.w("TemplateManager", "Erro ao ler template da base", e);
            templates.clear();
        }
        readableDatabase.endTransaction();
        templateDatabaseHelper.close();
        // An empty list, whether nothing matched or the read failed, returns null.
        if (templates.isEmpty()) {
            return null;
        }
        return templates.get(0);
    }

    /**
     * Replaces the whole stored set with the given templates in one transaction and returns true
     * when it is committed; a null array returns false without opening the database.
     */
    public final boolean saveTemplates(Context context, Template[] templates) {
        Intrinsics.checkNotNullParameter(context, "context");
        Context applicationContext = context.getApplicationContext();
        if (templates == null) {
            return false;
        }
        SQLiteDatabase writableDatabase = new TemplateDatabaseHelper(applicationContext).getWritableDatabase();
        writableDatabase.beginTransaction();
        try {
            try {
                // Both tables are emptied first, so a save is a full replacement rather than a
                // merge; fields go first since they refer to template rows.
                writableDatabase.execSQL("DELETE FROM template_field");
                writableDatabase.execSQL("DELETE FROM template");
                // One ContentValues is reused and cleared before each row, so a value absent from
                // the current template is stored as NULL instead of leaking from the previous one.
                ContentValues contentValues = new ContentValues();
                int length = templates.length;
                int index = 0;
                while (index < length) {
                    Template template = templates[index];
                    index++;
                    contentValues.clear();
                    contentValues.put("template_online_id", template.getId());
                    contentValues.put("template_name", template.getName());
                    Owner owner = template.getOwner();
                    if (owner != null) {
                        contentValues.put("template_owner_name", owner.getName());
                    }
                    Valid valid = template.getValid();
                    if (valid != null) {
                        Date from = valid.getFrom();
                        if (from != null) {
                            contentValues.put("template_valid_from", Long.valueOf(from.getTime()));
                        }
                    }
                    Valid valid2 = template.getValid();
                    if (valid2 != null) {
                        Date until = valid2.getUntil();
                        if (until != null) {
                            contentValues.put("template_valid_until", Long.valueOf(until.getTime()));
                        }
                    }
                    Date createdAt = template.getCreatedAt();
                    if (createdAt != null) {
                        contentValues.put("template_created_at", Long.valueOf(createdAt.getTime()));
                    }
                    Date updatedAt = template.getUpdatedAt();
                    if (updatedAt != null) {
                        contentValues.put("template_updated_at", Long.valueOf(updatedAt.getTime()));
                    }
                    CertificateGroup certificateGroup = template.getCertificateGroup();
                    if (certificateGroup != null) {
                        contentValues.put("template_certificate_group_id", certificateGroup.getId());
                    }
                    Image image = template.getImage();
                    if (image != null) {
                        Ratio ratio = image.getRatio();
                        if (ratio != null) {
                            contentValues.put("template_image_width", ratio.getWidth());
                            contentValues.put("template_image_height", ratio.getHeight());
                        }
                    }
                    contentValues.put("template_sandbox", template.getSandbox());
                    // SQLiteDatabase.insert reports a failed insert by returning -1 instead of
                    // throwing.
                    Long rowId = writableDatabase.insert("template", null, contentValues);
                    // -1 means the row was not inserted
                    if (rowId.longValue() == -1) {
                        rowId = null;
                    }
                    // A template whose row was not inserted gets no field rows, because there is
                    // no local id to link them to.
                    if (rowId != null) {
                        long localId = rowId.longValue();
                        Iterable<Field> fields = template.getFields();
                        if (fields != null) {
                            for (Field field : fields) {
                                contentValues.clear();
                                contentValues.put("field_template_id", Long.valueOf(localId));
                                contentValues.put("field_name", field.getName());
                                contentValues.put("field_label", field.getLabel());
                                // Stores true only when hidden is exactly TRUE; a null hidden is
                                // saved as false.
                                contentValues.put("field_hidden", Boolean.valueOf(Intrinsics.areEqual(field.getHidden(), Boolean.TRUE)));
                                writableDatabase.insert("template_field", null, contentValues);
                            }
                        }
                    }
                }
                writableDatabase.setTransactionSuccessful();
                return true;
            } catch (SQLException e) {
                return false;
            }
        } finally {
            // endTransaction commits only if setTransactionSuccessful ran, then the connection is
            // closed.
            writableDatabase.endTransaction();
            writableDatabase.close();
        }
    }

    /**
     * Cancels every WorkManager request carrying the download tag, including ones already queued
     * or running.
     */
    public final void cancelDownloadWork(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        WorkManager workManager = WorkManager.getInstance(context);
        Objects.requireNonNull(workManager);
        workManager.cancelAllWorkByTag("template-download-work");
    }

    /**
     * The serial executor runs save tasks one at a time in submission order, so two saves never
     * interleave their delete-and-insert steps.
     */
    public final void runSaveTask(Context context, Template[] templates, TemplateCallback templateCallback, int downloadType) {
        new SaveTemplatesTask(downloadType, templateCallback).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, templates, context, this);
    }

    /**
     * Parses a JSON array of templates and saves it as a type 1 load; a syntax error is logged and
     * reported as a type 1 load error.
     */
    public final void saveFromJson(Context context, String json, TemplateCallback templateCallback) {
        try {
            Template[] templates = GSON_MANAGER.fromJson(json, Template[].class);
            Intrinsics.checkNotNullExpressionValue(templates, "GSON_MANAGER.fromJson(te\u2026ay<Template>::class.java)");
            runSaveTask(context, templates, templateCallback, 1);
        } catch (JsonSyntaxException e) {
            Log.w("TemplateManager", "Falha ao processar objeto JSON", e);
            ((DownloaderManagerService) templateCallback).sendLoadErrorBroadcast(1);
        }
    }

    /**
     * Cancels earlier tagged download work, then enqueues a single one-time TemplateDownloadWorker
     * run that waits until a network is connected.
     */
    public final void schedulePeriodicDownload(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // Cancelling first means earlier tagged requests are not left queued beside the new one.
        cancelDownloadWork(context);
        WorkManager workManager = WorkManager.getInstance(context);
        Intrinsics.checkNotNullExpressionValue(workManager, "getInstance(context)");
        Constraints.Builder builder = new Constraints.Builder();
        builder.setRequiredNetworkType(NetworkType.CONNECTED);
        Constraints constraints = builder.build();
        WorkRequest.Builder<?, ?> requestBuilder = new OneTimeWorkRequest.Builder(TemplateDownloadWorker.class);
        requestBuilder.setConstraints(constraints);
        // The tag is what cancelDownloadWork uses to find this request later.
        WorkRequest workRequest = requestBuilder.addTag("template-download-work").build();
        Intrinsics.checkNotNullExpressionValue(workRequest, "Builder(TemplateDownload\u2026\n                .build()");
        workManager.enqueue(workRequest);
    }

    public static final class Companion {
        public final TemplateManager getInstance() {
            return instance;
        }
    }
}
