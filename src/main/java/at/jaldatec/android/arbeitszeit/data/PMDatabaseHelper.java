/*
 * Creates and upgrades the SQLite schema through ORMLite. onCreate builds one table per entity
 * class, and onUpgrade drops all four and then calls onCreate again. Creation puts the config and
 * time tables before PMJobEntry, which refers to both, and dropping runs in the reverse order.
 */
package at.jaldatec.android.arbeitszeit.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import at.jaldatec.android.arbeitszeit.data.config.PMJobConfig;
import at.jaldatec.android.arbeitszeit.data.config.PMTimeConfig;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Database helper holding the config tables (times, jobs) and the stamped time and job entries.
 * An upgrade drops every table and creates them again, so stored entries are lost.
 */
public class PMDatabaseHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "arbeitszeit.db";
    /**
     * Raising this number makes the open helper call onUpgrade on existing databases, which wipes
     * their data.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Public, because OpenHelperManager creates the helper by reflection.
     */
    public PMDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, PMTimeConfig.class);
            TableUtils.createTable(connectionSource, PMJobConfig.class);
            TableUtils.createTable(connectionSource, PMTimeEntry.class);
            TableUtils.createTable(connectionSource, PMJobEntry.class);
        } catch (SQLException e) {
            Log.e("DB", "could not create tables", e);
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        try {
            // The true flag ignores errors such as a missing table, so a partly created schema can
            // still be upgraded.
            TableUtils.dropTable(connectionSource, PMJobEntry.class, true);
            TableUtils.dropTable(connectionSource, PMTimeEntry.class, true);
            TableUtils.dropTable(connectionSource, PMJobConfig.class, true);
            TableUtils.dropTable(connectionSource, PMTimeConfig.class, true);
            // Recreates the tables at the current version; old rows are not migrated.
            onCreate(database, connectionSource);
        } catch (SQLException e) {
            Log.e("DB", "could not drop tables", e);
            throw new RuntimeException(e);
        }
    }
}
