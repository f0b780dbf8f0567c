/*
 * Stand-in for the support library's DocumentFile, which no registry reachable here serves. It
 * holds only the members that the app calls, and does their work through the ContentResolver and
 * DocumentsContract.
 */
package android.support.v4.provider;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;

public class DocumentFile {

	private final Context context;

	private final Uri uri;

	private DocumentFile(Context context, Uri uri) {
		this.context = context;
		this.uri = uri;
	}

	public static DocumentFile fromSingleUri(Context context, Uri singleUri) {
		return new DocumentFile(context, singleUri);
	}

	/**
	 * The document at the top of the tree that the user granted.
	 */
	public static DocumentFile fromTreeUri(Context context, Uri treeUri) {
		return new DocumentFile(context,
				DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
	}

	public Uri getUri() {
		return uri;
	}

	/**
	 * The display name that the provider reports, the file's own name for a file: URI, or null.
	 */
	public String getName() {
		if ("file".equals(uri.getScheme())) {
			return new File(uri.getPath()).getName();
		}

		try (Cursor cursor = context.getContentResolver().query(uri, new String[] { Document.COLUMN_DISPLAY_NAME },
				null, null, null)) {
			return cursor != null && cursor.moveToFirst() ? cursor.getString(0) : null;
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The first child of this tree document with the given display name, or null.
	 */
	public DocumentFile findFile(String displayName) {
		Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(uri, DocumentsContract.getDocumentId(uri));
		try (Cursor cursor = context.getContentResolver().query(children,
				new String[] { Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME }, null, null, null)) {
			while (cursor != null && cursor.moveToNext()) {
				if (displayName.equals(cursor.getString(1))) {
					return new DocumentFile(context, DocumentsContract.buildDocumentUriUsingTree(uri, cursor.getString(0)));
				}
			}
		} catch (Exception e) {
			// the provider cannot list this document
		}
		return null;
	}

	/**
	 * A new document in this tree document, or null when the provider refuses it.
	 */
	public DocumentFile createFile(String mimeType, String displayName) {
		// This stub treats single and tree documents alike, so it tries to create a file under any
		// URI, unlike the support library, which throws UnsupportedOperationException for
		// single-URI documents.
		try {
			Uri created = DocumentsContract.createDocument(context.getContentResolver(), uri, mimeType, displayName);
			return created == null ? null : new DocumentFile(context, created);
		} catch (Exception e) {
			return null;
		}
	}
}
