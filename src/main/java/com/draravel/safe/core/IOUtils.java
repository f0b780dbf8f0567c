/*
 * Finds the removable SD card's mount path and opens files on it for writing through the Storage
 * Access Framework on API 21 and above. parseExternalPath tries StorageManager's volume list by
 * reflection, then the framework storage_list XML, or /proc/mounts below API 13. It caches the
 * result, with an empty string when nothing matches. openDocumentOutputStream uses that path to
 * decide whether a file lies on the card. With no tree URI stored yet, it asks the calling
 * TreeDocumentHandler for permission and blocks on TREE_DOC_FEEDBACK until the grant dialog
 * notifies.
 */
package com.draravel.safe.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.support.v4.provider.DocumentFile;
import android.text.TextUtils;
import android.util.Log;

import com.draravel.safe.Constants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Locale;

public class IOUtils {

	/**
	 * Returns null below API 21, for a null file, for files off the card, for contexts that are
	 * not a TreeDocumentHandler, after a cancelled grant, or on any error; a null result means no
	 * stream was opened.
	 */
	public static OutputStream openDocumentOutputStream(Context context, File file) {
		if (Build.VERSION.SDK_INT < 21) {
			return null;
		}

		if (file == null) {
			return null;
		}
		String path = file.getPath();
		String externalPath = parseExternalPath(context);

		if (!TextUtils.isEmpty(externalPath) && path != null && path.startsWith(externalPath)
				&& context instanceof TreeDocumentHandler) {
			// write through the Storage Access Framework

			SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
			String extSdUri = sharedPreferences.getString(Constants.PREF_EXTSD_URI, null);

			try {
				if (extSdUri == null) {
					// The flag is reset before the request so a cancel left from an earlier
					// request is not read as this answer.
					TREE_DOC_FEEDBACK.cancel = false;
					// Sending the request while holding the monitor means the dialog's notify
					// cannot happen before wait starts; wait releases the monitor so the dialog
					// can take it.
					synchronized (TREE_DOC_FEEDBACK) {
						((TreeDocumentHandler) context).sendGrantPermission(TREE_DOC_FEEDBACK);
						try {
							TREE_DOC_FEEDBACK.wait();
						} catch (InterruptedException ignored) {
						}
					}

					// wait to check the result
					if (TREE_DOC_FEEDBACK.cancel) {
						return null;
					} else {
						// The URI is read again; if it is still null, nothing is opened and null
						// is returned.
						extSdUri = sharedPreferences.getString(Constants.PREF_EXTSD_URI, null);
					}
				}

				if (extSdUri != null) {
					String parentPath = file.getParent();
					// Strips the card prefix: a parent of "/storage/ABCD/backup" with card path
					// "/storage/ABCD" gives "/backup", which locateDocumentFile walks from the
					// tree root.
					parentPath = parentPath.substring(externalPath.length());
					DocumentFile tree = DocumentFile.fromTreeUri(context, Uri.parse(extSdUri));
					if (tree != null) {

						DocumentFile parent = locateDocumentFile(tree, parentPath);
						if (parent != null) {
							DocumentFile buFile;
							// Whether the local File exists decides between finding the document
							// by name and creating it with a generic binary MIME type.
							if (file.exists()) {
								buFile = parent.findFile(file.getName());
							} else {
								buFile = parent.createFile("application/octet-stream", file.getName());
							}

							if (buFile != null) {
								// Mode "wt" opens for writing and truncates, so old content past
								// the new length is dropped.
								return context.getContentResolver().openOutputStream(buFile.getUri(), "wt");
							}
						}
					}
				}
			} catch (Throwable e) {
				Log.e(Constants.TAG, "Error when accessing document file: ", e);
			}
		}

		return null;
	}

	/**
	 * Walks one path segment per recursive call. "/a/b" loses its leading slash to become "a/b",
	 * finds "a", then recurses with "/b" and finds "b". An empty path returns the starting folder,
	 * and a missing segment passes null to the next call, which returns null.
	 */
	private static DocumentFile locateDocumentFile(DocumentFile parent, String relativePath) {
		if (parent == null || relativePath == null) {
			return null;
		}

		if (relativePath.startsWith("/")) {
			relativePath = relativePath.substring(1);
		}

		if (relativePath.length() == 0) {
			return parent;
		}

		int index = relativePath.indexOf("/");
		if (index == -1) {
			return parent.findFile(relativePath);
		} else {
			return locateDocumentFile(parent.findFile(relativePath.substring(0, index)),
					relativePath.substring(index));
		}
	}

	/**
	 * Shared handshake object between the blocked writer and the grant dialog; its cancel field
	 * carries the user's answer.
	 */
	public static final TreeDocumentHandler.TreeDocumentFeedback TREE_DOC_FEEDBACK = new TreeDocumentHandler.TreeDocumentFeedback();

	/**
	 * The probes run once; their result, including the empty string for no card, is cached in
	 * EXTERNAL_SD_PATH and returned on later calls.
	 */
	public static String parseExternalPath(Context context) {
		if (EXTERNAL_SD_PATH == null) {
			try {
				if (Integer.parseInt(Build.VERSION.SDK) >= 13) {
					EXTERNAL_SD_PATH = getExternalPathFromStorageManager(context);
					if (EXTERNAL_SD_PATH == null) {
						EXTERNAL_SD_PATH = getExternalPathFromStorageList();
					}
				} else {
					// earlier then version 3.2
					EXTERNAL_SD_PATH = legacyParseExternalPath();
				}
			} catch (Throwable t) {
				Log.e(Constants.TAG, "Error when parse external SD card path: ", t);
				EXTERNAL_SD_PATH = null;
			}

			if (EXTERNAL_SD_PATH == null) {
				// An empty string rather than null lets later calls skip the probes, and
				// TextUtils.isEmpty in openDocumentOutputStream treats it as no card.
				EXTERNAL_SD_PATH = "";
			}
		}

		return EXTERNAL_SD_PATH;
	}

	/**
	 * Calls StorageManager and volume methods by reflection and returns the first volume that is
	 * removable, not primary, not named like usb or udisk, and is an existing directory. A volume
	 * lacking isRemovable or isPrimary is not filtered by that test; any other error ends the
	 * search with null.
	 */
	private static String getExternalPathFromStorageManager(Context context) {
		if (context == null) {
			return null;
		}

		StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
		try {
			Method method = sm.getClass().getMethod("getVolumeList");
			Object[] vols = (Object[]) method.invoke(sm);
			for (Object v : vols) {
				try {
					Method isRemoveMethod = v.getClass().getMethod("isRemovable");
					boolean isRemove = (Boolean) isRemoveMethod.invoke(v);
					if (!isRemove) {
						continue;
					}
				} catch (NoSuchMethodException e) {
				}

				try {
					Method isPrimaryMethod = v.getClass().getMethod("isPrimary");
					boolean isPrimary = (Boolean) isPrimaryMethod.invoke(v);
					if (isPrimary) {
						continue;
					}
				} catch (NoSuchMethodException e) {
				}

				String path = (String) v.getClass().getMethod("getPath").invoke(v);
				File pathFile = new File(path);
				String pathName = pathFile.getName().toLowerCase(Locale.ENGLISH);
				if (pathName.contains("usb") || pathName.contains("udisk")) {
					continue;
				}

				if (pathFile.exists() && pathFile.isDirectory()) {
					return path;
				}
			}
		} catch (Throwable ignored) {
		}

		return null;
	}

	private static String getExternalPathFromStorageList() {
		// Looks up the framework's storage_list XML resource by name; an id of 0 means the device
		// has none.
		int id = Resources.getSystem().getIdentifier("storage_list", "xml", "android");

		if (id != 0) {
			String path = null;
			XmlResourceParser xrp = null;
			try {
				// storage_list.xml is a resource of the Android OS
				Resources res = Resources.getSystem();
				xrp = res.getXml(id);
				final String externalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
				while (xrp.getEventType() != XmlResourceParser.END_DOCUMENT) {
					if (xrp.getEventType() == XmlResourceParser.START_TAG) {

						if ("storage".equals(xrp.getName())) {
							String mountPoint = null;
							String removable = null;
							String primary = null;
							for (int i = 0; i < xrp.getAttributeCount(); i++) {
								String attrName = xrp.getAttributeName(i);
								if ("mountPoint".equals(attrName)) {
									mountPoint = xrp.getAttributeValue(i);
								} else if ("primary".equals(attrName)) {
									primary = xrp.getAttributeValue(i);
								} else if ("removable".equals(attrName)) {
									removable = xrp.getAttributeValue(i);
								}
							}

							// Skips the primary external storage by path; later tests drop entries
							// marked non-removable or primary, USB-style names and paths that are
							// not mounted directories.
							if (mountPoint != null && !mountPoint.equals(externalPath)) {
								File pathFile = new File(mountPoint);

								String pathName = pathFile.getName();
								pathName = pathName.toLowerCase(Locale.ENGLISH);

								// Missing attributes pass: only an explicit removable="false" or
								// primary="true" excludes an entry.
								if (!"false".equals(removable) && !"true".equals(primary)) {
									if (!pathName.contains("usb") && !pathName.contains("udisk")) {
										// if not mounted, skip that path
										if (pathFile.exists() && pathFile.isDirectory()) {
											path = mountPoint;
											// Leaves the parse loop at the first match, so later
											// storage entries are not considered.
											break;
										}
									}
								}
							}
						}

					}
					xrp.next();
				}
			} catch (Resources.NotFoundException e) {
				Log.i(Constants.TAG, "storage_list.xml resource can not be found.");
			} catch (Exception e) {
				Log.e(Constants.TAG, "Error when parsing storage_list.xml:", e);
			} finally {
				if (xrp != null) {
					xrp.close();
				}
			}

			return path;
		}

		Log.i(Constants.TAG, "storage_list.xml resource can not be found.");
		return null;
	}

	/**
	 * Scans /proc/mounts lines, whose second space-separated column is the mount point, keeping
	 * paths under /mnt or /storage that are not known system mounts, the primary storage or USB
	 * names.
	 */
	private static String legacyParseExternalPath() {
		BufferedReader mountsReader = null;
		String externalMountPoint = null;
		try {
			String externalPath = Environment.getExternalStorageDirectory().getCanonicalPath();
			mountsReader = new BufferedReader(new FileReader("/proc/mounts"));
			String line;
			while ((line = mountsReader.readLine()) != null) {
				String columns[] = line.split(" ");
				String mountPoint = columns[1];
				if (mountPoint != null && !mountPoint.equals(externalPath)) {
					// exclude some known device
					if (mountPoint.equals("/mnt/asec") || mountPoint.equals("/mnt/obb")
							|| mountPoint.equals("/mnt/secure") || mountPoint.equals("/storage/emulated")) {
						continue;
					}

					if (mountPoint.startsWith("/mnt") || mountPoint.startsWith("/storage")) {
						// Counts split parts including the leading empty one: "/mnt/sdcard2" gives
						// 3 and passes, while "/mnt/media_rw/x" gives 4 and is skipped.
						int slashCount = mountPoint.split("/").length;
						// the default expected slash count is 3.
						if (slashCount > 3) {
							continue;
						}

						File usbFile = new File(mountPoint);
						if (usbFile.getCanonicalPath().equals(externalPath)) {
							continue;
						} else if (usbFile.getName().contains("usb")) {
							continue;
						}
					} else {
						continue;
					}

					// Unlike the other probes this keeps scanning, so when several mounts match,
					// the last one wins and the earlier one is only logged.
					if (externalMountPoint != null) {
						Log.e(Constants.TAG, "Found more than 1 matched record for external sd card: "
								+ externalMountPoint + " and " + mountPoint);
					}
					externalMountPoint = mountPoint;
				}
			}
		} catch (IOException e) {
			Log.e(Constants.TAG, "Error when parsing mounts file:", e);
		} finally {
			if (mountsReader != null) {
				try {
					mountsReader.close();
				} catch (IOException ignored) {

				}
			}
		}

		return externalMountPoint;
	}

	/**
	 * Cache for parseExternalPath; null means the probes have not run yet.
	 */
	private static String EXTERNAL_SD_PATH = null;

}
