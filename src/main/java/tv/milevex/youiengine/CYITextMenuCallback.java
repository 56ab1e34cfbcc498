/*
 * Offers a single Paste item in a text action mode when the clipboard holds non-empty text, and
 * passes that text to the current activity when it is chosen. onCreateActionMode stores the
 * clipboard text in mText and the generated item id in mPasteId, and onActionItemClicked later
 * reads both. Destroying the mode asks the activity to clear it.
 */
package tv.milevex.youiengine;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

class CYITextMenuCallback implements ActionMode.Callback
{
  private static final String LOG_TAG = "CYITextMenuCallback";
  int mPasteId = 0;
  String mText = null;
  @Override
  public boolean onCreateActionMode(ActionMode mode, Menu menu)
  {
    final CYIActivity activity = CYIActivity.getCurrentActivity();
    if (activity == null)
    {
      return false;
    }

    ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
    if(!clipboard.hasPrimaryClip())
    {
      return false;
    }

    ClipData clipData = clipboard.getPrimaryClip();
    if(clipData == null)
    {
      return false;
    }

    // Only the first clip item is used, coerced to text so non-text clips still produce a string.
    mText = clipData.getItemAt(0).coerceToText(activity).toString();
    if(mText.length() > 0)
    {
      MenuItem menuItem = menu.add("Paste");
      if(menuItem != null)
      {
        mPasteId = menuItem.getItemId();
        return true;
      }
    }

    // Returning false here cancels the action mode, as on every earlier failure path.
    return false;
  }

  @Override
  public void onDestroyActionMode(ActionMode mode)
  {
    final CYIActivity activity = CYIActivity.getCurrentActivity();
    if(activity != null)
    {
      activity.clearActionMode();
    }
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item)
  {
    int id = item.getItemId();
    if(id == mPasteId)
    {
      final CYIActivity activity = CYIActivity.getCurrentActivity();
      if (activity != null)
      {
        activity.pasteText(mText);
      }
      // Finishing the mode leads to onDestroyActionMode, which clears it on the activity.
      mode.finish();
      return true;
    }

    return false;
  }

  @Override
  public boolean onPrepareActionMode(ActionMode mode, Menu menu)
  {
    // The menu is not changed after creation, so false is returned.
    return false;
  }
}
