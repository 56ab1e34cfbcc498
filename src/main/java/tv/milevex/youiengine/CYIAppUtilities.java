/*
 * Extracts packaged APK assets into the app's private files directory once per assets version, and
 * reports version information from the manifest or from a packaged version file.
 * copyAssetsIfRequired compares the version recorded in a marker file with getAssetsVersion and
 * returns at once on a match. Otherwise it deletes any earlier extraction, copies either the whole
 * assets folder or only the listed files, and writes the marker only when copying succeeded.
 * getAssetsVersion falls back to the manifest version code, then to DEFAULT_VALUE, and the code
 * pairs each EasyBlockBegin with an EasyBlockEnd.
 */
package tv.milevex.youiengine;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.InputStream;
import java.util.Vector;

public final class CYIAppUtilities
{
  public static final String ASSETS_TO_EXTRACT_FILENAME_NO_PATH = "youi.assets_to_extract.txt";
  /**
   * Opened through the AssetManager, so the list sits in an assets subfolder of the packaged
   * assets root, the same folder whose entries get copied.
   */
  public static final String ASSETS_TO_EXTRACT_FILENAME = "assets/" + ASSETS_TO_EXTRACT_FILENAME_NO_PATH;
  public static final String ASSETS_VERSION_FILENAME = "youi.assets_version.txt";
  public static final String EXTRACTED_ASSETS_VERSION_FILENAME = "youi.extracted_assets_version.txt";
  /**
   * Returned when the marker file cannot be read or no version is known, so as a marker value it
   * means nothing has been extracted yet.
   */
  public static final String DEFAULT_VALUE = "noVersion";

  private static final String LOG_TAG = "CYIAppUtilities";

  private CYIAppUtilities()
  {
  }

  /**
   * Copies additional Android assets to local storage.
   * @param context Context to source assets from.
   * @return Whether or not all assets were copied successfully.
   */
  public static boolean copyAssetsIfRequired(final Context context)
  {
    final String assetsVersion = getAssetsVersion(context);
    final String baseDir = context.getFilesDir().toString();
    final String extractedAssetsVersionFile = baseDir + '/' + EXTRACTED_ASSETS_VERSION_FILENAME;
    final String assetsDir = baseDir + "/assets";
    // Both copy branches land here: a listed entry "fonts/a.ttf" is copied from
    // "assets/fonts/a.ttf" to assetsDir + "/assets/fonts/a.ttf", so deleting assetsDir removes
    // either kind of extraction.
    final String extractedAssetsDir = assetsDir + "/assets";

    final String extractedAssetsVersion = CYIFileUtilities.readLineFromFile(extractedAssetsVersionFile, DEFAULT_VALUE);

    // When both sides are DEFAULT_VALUE, with no marker and no known version, this also returns
    // true without extracting.
    if (extractedAssetsVersion.equals(assetsVersion))
    {
      return true;
    }
    else if (!extractedAssetsVersion.equals(DEFAULT_VALUE))
    {
      EasyBlockBegin("Deleting Stale Assets");
      Log.i(LOG_TAG, "App upgraded detected. Deleting assets with ID: '" + extractedAssetsVersion + "'");
      CYIFileUtilities.deleteDirectoryRecursive(new File(assetsDir));
      EasyBlockEnd();
    }

    Log.i(LOG_TAG, "Copying assets for assets with ID: '" + assetsVersion + "'");

    boolean bCopySuccess = false;
    if(nativeIsExtractAllAssetsEnabled())
    {
      EasyBlockBegin("Extracting All Android Assets");
      bCopySuccess = CYIFileUtilities.copyAssetFolder(context.getAssets(), "assets", extractedAssetsDir);
      EasyBlockEnd();
    }
    else
    {
      EasyBlockBegin("Extracting Required Android Assets");
      bCopySuccess = true;
      try
      {
        // A missing list file also arrives here as an empty vector, because the reader swallows
        // its own errors.
        final Vector<String> filesToExtract = CYIFileUtilities.readFilenamesFromAPKAsset(context, ASSETS_TO_EXTRACT_FILENAME);

        if (filesToExtract.isEmpty())
        {
          // Thrown only to reach the catch below, which treats an empty list like a missing one;
          // bCopySuccess stays true, so the marker is still written.
          throw new Exception();
        }

        for (String filename : filesToExtract)
        {
          // The copy call comes before the AND so every listed file is attempted even after an
          // earlier one fails.
          bCopySuccess = (CYIFileUtilities.copyAssetFileOrFolder(context.getAssets(), "assets/" + filename, assetsDir) && bCopySuccess);
        }
      }
      catch (Exception e)
      {
        Log.i(LOG_TAG, "Assets to extract list file (" + ASSETS_TO_EXTRACT_FILENAME_NO_PATH + ") not found or empty -- not extracting any assets.");

        if (CYIFileUtilities.isFileInPackagedAssets(context.getAssets(), "assets/cacert.pem"))
        {
          Log.e(LOG_TAG, "An 'assets to extract' file was not found, but a cacert.pem file exists in the apk's assets. This is likely going to cause HTTPS requests to fail later on due to that file needing to be extracted to be usable. Ensure that a file named '" + ASSETS_TO_EXTRACT_FILENAME_NO_PATH + "' is present in the assets folder and list the files-to-extract within that file.");
        }
      }
      EasyBlockEnd();
    }

    if (bCopySuccess)
    {
      // A failed marker write is only logged and the method still reports success.
      if (!CYIFileUtilities.writeLineToFile(extractedAssetsVersionFile, assetsVersion))
      {
        Log.e(LOG_TAG, "Failed to write to assets version file '" + extractedAssetsVersionFile + "' -- assets will be re-extracted on the next launch.");
      }

      return true;
    }

    return false;
  }

  /**
   * @return The version code from the Android manifest.
   */
  public static int getVersionCode(final Context context)
  {
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }
    catch (final PackageManager.NameNotFoundException e)
    {
      Log.e(LOG_TAG, "You.i Engine package not found");
    }
    // -1 marks an unknown version code, which getAssetsVersion checks for.
    return -1;
  }

  /**
   * @return The version name from the Android manifest.
   */
  public static String getVersionName(Context context)
  {
    try
    {
      return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
    }
    catch (final PackageManager.NameNotFoundException e)
    {
      Log.e(LOG_TAG, "You.i Engine package not found");
    }
    return "";
  }

  public static String getAssetsVersion(Context context)
  {
    try
    {
      final InputStream assetsVersionStream = context.getAssets().open(ASSETS_VERSION_FILENAME);
      // A null default separates an empty version file from a real line so the fallback below can
      // run.
      String assetsVersion = CYIFileUtilities.readLineFromStream(assetsVersionStream, null);
      assetsVersionStream.close();
      if(assetsVersion == null)
      {
        throw new Exception();
      }
      return assetsVersion;
    }
    catch (Exception e)
    {
      Log.e(LOG_TAG, "The app version ID file " + ASSETS_VERSION_FILENAME +
              " could not be found in the assets folder. The app version will be used instead to detect asset changes. Ensure that the YiAndroidFinalizeAssetsCopying.cmake module is included at the end of YiAndroidAssetCopying.cmake");
      // Assume the app version if the assets version file is not generated.
      final int versionCode = getVersionCode(context);
      // For example, versionCode 42 yields "42" as the assets version.
      if (versionCode == -1)
      {
        return DEFAULT_VALUE;
      }
      else
      {
        return String.valueOf(versionCode);
      }
    }
  }

  /**
   * Chooses between copying the whole assets folder and copying only the entries in the list file.
   */
  public static native boolean nativeIsExtractAllAssetsEnabled();
  public static native void EasySetThreadName(String ThreadName);
  public static native void EasyLogLibraryLoadTime(long Ticks);

  public static native void EasyBlockBegin(String BlockName); //Uses EasyProfiler to begin a named code block.
  public static native void EasyBlockEnd();  //Uses EasyProfiler to end a code block.
}
