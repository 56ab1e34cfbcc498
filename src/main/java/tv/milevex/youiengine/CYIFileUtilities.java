package tv.milevex.youiengine;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

/**
 * Static file and asset helpers. Most of them report failure by returning false or a default value
 * instead of throwing.
 */
public final class CYIFileUtilities
{
  private static final String LOG_TAG = "CYIFileUtilities";

  private CYIFileUtilities()
  {
  }

  /**
   * Returns the part before the last slash, or the whole string when there is no slash. For
   * example, "a/b/c.txt" gives "a/b".
   */
  private static String getPathToFilename(final String filename)
  {
    final int lastSlashIndex = filename.lastIndexOf("/");

    if (lastSlashIndex == -1)
    {
      return filename;
    }
    else
    {
      return filename.substring(0, lastSlashIndex);
    }
  }

  /**
   * Recursively copies assets from an asset file/folder to a destination path.
   * @param assetManager Asset manager to access assets.
   * @param fromAssetPath The file/folder within assets to copy.
   * @param targetPath The path to copy the file/folder to.
   * @return Whether or not the assets were successfully copied.
   */
  public static boolean copyAssetFileOrFolder(final AssetManager assetManager, final String fromAssetPath,
                                final String targetPath)
  {
    String sourcePath = fromAssetPath;

    if (sourcePath.endsWith("/"))
    {
      // A trailing slash is removed so the destination is not treated as a directory path with an
      // empty name.
      sourcePath = sourcePath.substring(0, sourcePath.length() - 1);
    }

    final String toPath = targetPath + File.separator + sourcePath;

    // Create the parent directories of the destination
    final String directories = getPathToFilename(toPath);

    final File dirFile = new File(directories);
    dirFile.mkdirs();

    // The path is first tried as a file, and if it cannot be opened as one it is copied as a
    // folder.
    if ((copyAsset(assetManager, sourcePath, toPath) || copyAssetFolder(assetManager, sourcePath, toPath)))
    {
      return true;
    }
    else
    {
      Log.e(LOG_TAG, "Failed to copy asset or folder from <" + sourcePath + "> to<" + toPath + ">.");
      return false;
    }
  }

  /**
   * Recursively copies assets from an asset folder to a destination path.
   * @param assetManager Asset manager to access assets.
   * @param fromAssetPath The folder within assets to copy.
   * @param targetPath The path to copy the folder to.
   * @return Whether or not the assets were successfully copied.
   */
  public static boolean copyAssetFolder(AssetManager assetManager, String fromAssetPath, String targetPath)
  {
    try
    {
      final String[] files = assetManager.list(fromAssetPath);
      // An empty listing is no folder: a path missing from the assets, or a file that failed to copy.
      if (files.length == 0)
      {
        return false;
      }
      new File(targetPath).mkdirs();
      for (String file : files)
      {
        final String fromPath = fromAssetPath + File.separator + file;
        final String toPath = targetPath + File.separator + file;
        // A folder is returned as soon as one entry fails, so later entries are left uncopied.
        if (!copyAsset(assetManager, fromPath, toPath) && !copyAssetFolder(assetManager, fromPath, toPath))
        {
          Log.e(LOG_TAG, "Failed to copy asset or folder from <" + fromAssetPath + "> to<" + targetPath + ">.");
          return false;
        }
      }
      return true;
    }
    catch(IOException e)
    {
      Log.e(LOG_TAG, "Failed to copy asset folder from <" + fromAssetPath + "> to<" + targetPath + ">." + " Exception: " + e.getMessage());
      return false;
    }
  }

  /**
   * Copies an asset file to a destination path.
   * @param assetManager Asset manager to access assets.
   * @param fromAssetPath The path of the asset to copy.
   * @param targetPath The path to copy the file to.
   * @return Whether or not the asset was successfully copied.
   */
  public static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String targetPath)
  {
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = assetManager.open(fromAssetPath);
      new File(targetPath).createNewFile();
      out = new FileOutputStream(targetPath);
      copyFile(in, out);
      in.close();
      out.close();
      return true;
    }
    catch (Exception e)
    {
      // Any exception, including a path that is a directory, gives false, which lets callers fall
      // back to copyAssetFolder.
      return false;
    }
    finally
    {
      // Closing again after the closes above does nothing; after an exception it releases the streams.
      try { if (in != null) in.close(); } catch (IOException e) { }
      try { if (out != null) out.close(); } catch (IOException e) { }
    }
  }

  /**
   * Copies contents from an input stream to an output stream.
   * @param in Input stream to copy from.
   * @param out Output stream to copy to.
   * @throws IOException If an IO error has occurred.
   */
  public static void copyFile(InputStream in, OutputStream out) throws IOException
  {
    final byte[] buffer = new byte[1024];
    int read;
    while ((read = in.read(buffer)) != -1)
    {
      out.write(buffer, 0, read);
    }
  }

  /**
   * @param assetManager Asset manager to access the assets.
   * @param filename The filename to check existence for.
   * @return Whether a file exists within the asset manager.
   */
  public static boolean isFileInPackagedAssets(AssetManager assetManager, String filename)
  {
    InputStream stream = null;
    try
    {
      stream = assetManager.open(filename);
      return true;
    }
    catch (Exception e)
    {
      return false;
    }
    finally
    {
      if(stream != null) {
        try {
          stream.close();
        } catch (Exception e) {
          // Failures while closing the stream are ignored.
        }
      }
    }
  }

  /**
   * Recursively deletes a file or directory.
   * @param fileOrDirectory File or directory to be deleted.
   */
  public static void deleteDirectoryRecursive(File fileOrDirectory)
  {
    File[] children = fileOrDirectory.listFiles();
    // listFiles returns null for plain files and missing paths, so a single file passed in is
    // deleted here.
    if(children == null)
    {
      fileOrDirectory.delete();
      return;
    }

    for(final File c : children)
    {
      if (c.isDirectory())
      {
        deleteDirectoryRecursive(c);
      }
      else
      {
        // Delete failures are ignored, so a partial tree may remain.
        c.delete();
      }
    }
    fileOrDirectory.delete();
  }

  /**
   * Reads asset filenames from a file contained in the APK's assets folder.
   * @param context Context to access assets
   * @param filename Filename of the files-to-extract file inside the APK's assets folder.
   */
  public static Vector<String> readFilenamesFromAPKAsset(Context context, String filename)
  {
    final Vector<String> filenames = new Vector<String>();

    try
    {
      final InputStream fs = context.getAssets().open(filename);
      final BufferedReader reader = new BufferedReader(new InputStreamReader(fs));

      String line;

      while((line = reader.readLine()) != null)
      {
        // Comment lines are detected before trimming, so indented "#" lines count as filenames.
        if (line.startsWith("#"))
        {
          continue;
        }

        final String cleanedLine = line.trim();

        if (cleanedLine.isEmpty())
        {
          continue;
        }

        filenames.add(cleanedLine);
      }

      fs.close();
    }
    catch (Exception e)
    {
    }

    return filenames;
  }

  /**
   * Reads a line from a file.
   * @param path Path to read from.
   * @param defaultValue Value to return if read is unsuccessful.
   * @return Read line from the file.
   */
  public static String readLineFromFile(final String path, final String defaultValue)
  {
    try
    {
      final FileInputStream fs = new FileInputStream(path);
      final String line = readLineFromStream(fs, defaultValue);
      fs.close();
      return line;
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  /**
   * Reads a line from an input stream.
   * @param inputStream Input stream to read from.
   * @param defaultValue Value to return if read is unsuccessful.
   * @return Read line from the input stream.
   */
  public static String readLineFromStream(final InputStream inputStream, final String defaultValue)
  {
    try
    {
      final BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
      final String line = reader.readLine();

      // End of stream is reported as a failure, so an empty file yields defaultValue.
      if(line == null)
      {
        throw new Exception();
      }

      return line;
    }
    catch (Exception e)
    {
      return defaultValue;
    }
  }

  /**
   * Writes a single line to a file.
   * @param path Path of the file to output to.
   * @param data Data to output.
   * @return Whether the write was successful.
   */
  public static boolean writeLineToFile(final String path, final String data)
  {
    try
    {
      // PrintWriter truncates an existing file.
      final PrintWriter out = new PrintWriter(path);
      out.println(data);
      out.close();
      // PrintWriter keeps its write and close errors to itself; checkError reports them.
      return !out.checkError();
    }
    catch (Exception e)
    {
      return false;
    }
  }
}
