package com.zenritec.rave.ife.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * The system's DownloadManager as the host runs it: Robolectric's store of requests, with a query
 * cursor that answers what AppHost recorded for each download (status, sizes, local file name) in
 * the columns and types a device answers. Registered in robolectric.properties.
 */
@Implements(DownloadManager.class)
public class HostDownloadManager extends ShadowDownloadManager {
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES, DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR,
            DownloadManager.COLUMN_LOCAL_FILENAME, DownloadManager.COLUMN_URI};

    @Override
    @Implementation
    protected Cursor query(DownloadManager.Query query) {
        MatrixCursor rows = new MatrixCursor(COLUMNS);
        Cursor requests = super.query(query);
        while (requests.moveToNext()) {
            long id = requests.getLong(requests.getColumnIndex(DownloadManager.COLUMN_ID));
            ShadowRequest request = shadowOf(getRequest(id));
            // a download the host has not taken up yet is pending, its size unknown
            boolean taken = request.getStatus() != 0;
            rows.addRow(new Object[] {id, taken ? request.getStatus() : DownloadManager.STATUS_PENDING,
                    taken ? request.getTotalSize() : -1L, request.getBytesSoFar(),
                    request.getDestination() == null ? null : request.getDestination().getPath(), request.getUri().toString()});
        }
        requests.close();
        return rows;
    }
}
