// Part of the document storage's stand-in: Robolectric's ContentResolver calls a provider's old
// five-argument query, which DocumentsProvider refuses; this shadow hands it to the Bundle form.
package com.lanvotro.port.host;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class DocumentsQuery {

    @RealObject private DocumentsProvider provider;

    @Implementation
    protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        return provider.query(uri, projection, (Bundle) null, null);
    }
}
