package browser;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import telvebex.model.system.Action;

import util.StringUtils;

public class BrowserUtils {

    /**
     * Opens the url in a browser the user picks, with title over the chooser. onFailed (may be
     * null) runs when the url is blank or no app can open it.
     */
    public static void openBrowser(Context context, String url, String title, Action onFailed) {
        if (StringUtils.isNullOrTrimEmpty(url)) {
            if (onFailed != null)
                onFailed.doAction();
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim()));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            Intent chooser = Intent.createChooser(intent, title);
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            if (onFailed != null)
                onFailed.doAction();
        }
    }
}
