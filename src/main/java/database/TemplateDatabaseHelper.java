/*
 * Defines the SQLite schema of the app's local database. The framework calls onCreate once, when
 * the file is first opened and has no tables. It calls onUpgrade only when the version given to
 * the constructor is higher than the one stored in the file.
 */
package database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The local store of TemplateManager and CertificateManager: the tables template, template_field
 * (linked to template by its local _id) and certificate. Dates are kept as epoch milliseconds.
 */
public final class TemplateDatabaseHelper extends SQLiteOpenHelper {

    public TemplateDatabaseHelper(final Context context) {
        // The file name and schema version are fixed here. Any schema change has to raise this
        // version number, and the steps that move an existing file forward have to go in
        // onUpgrade.
        super(context, "lince.db", null, 1);
    }

    @Override
    public final void onCreate(final SQLiteDatabase db) {
        // _id is AUTOINCREMENT, so a deleted template's id is never handed out again.
        // template_sandbox and the date columns are INTEGER because SQLite has no boolean or date
        // type.
        db.execSQL("CREATE TABLE template (_id INTEGER PRIMARY KEY AUTOINCREMENT, template_online_id INTEGER,"
                + " template_name TEXT, template_owner_name TEXT, template_image_width INTEGER,"
                + " template_image_height INTEGER, template_valid_from INTEGER, template_valid_until INTEGER,"
                + " template_created_at INTEGER, template_updated_at INTEGER, template_certificate_group_id TEXT,"
                + " template_sandbox INTEGER)");
        // This table declares no primary key, so duplicate field rows are not rejected by the
        // schema.
        db.execSQL("CREATE TABLE template_field (field_template_id INTEGER, field_name TEXT, field_label TEXT,"
                + " field_hidden INTEGER)");
        // certificate_online_id is TEXT, unlike template_online_id. Certificates are grouped by
        // certificate_group_id, the same kind of value that template_certificate_group_id holds.
        db.execSQL("CREATE TABLE certificate (certificate_online_id TEXT, certificate_group_id TEXT,"
                + " certificate_public_key TEXT, certificate_valid_from INTEGER, certificate_valid_until INTEGER,"
                + " certificate_created_at INTEGER, certificate_updated_at INTEGER, certificate_revoked_at INTEGER)");
    }

    @Override
    public final void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // Only version 1 exists.
    }
}
