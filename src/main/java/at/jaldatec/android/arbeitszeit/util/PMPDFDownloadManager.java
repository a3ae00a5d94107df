package at.jaldatec.android.arbeitszeit.util;

import android.content.Context;

/**
 * Downloader for the assembly plan PDF whose address the config update stores in the
 * "montagePlanUrl" preference.
 */
public class PMPDFDownloadManager {

    private Context mContext;

    public PMPDFDownloadManager(Context ctx) {
        // Keeps the passed context for this object's whole lifetime.
        mContext = ctx;
    }
}
