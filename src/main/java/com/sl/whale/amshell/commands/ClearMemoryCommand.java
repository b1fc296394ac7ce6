/*
 * Asks the user to confirm clearing the cache and, on confirm, passes WhaleCacheCleaner.clearAll
 * to AsyncExecutor and shows a success toast. handle records a tracking click, builds the confirm
 * dialog, wires its buttons and shows it; clearCache is reached only from the confirm button.
 */
package com.sl.whale.amshell.commands;

import android.content.Context;
import android.net.Uri;

import com.sl.whale.common.manager.WhaleCacheCleaner;
import com.sl.whale.user.util.DialogUtil;
import com.sl.whale.user.util.JumperManager;
import com.sl.whale.user.view.WhaleConfirmDialog;
import com.sl.whale.usertrack.UserTrack;
import com.selvanix.amshell.BindCommand;
import com.selvanix.flow.async.AsyncExecutor;
import com.selvanix.music.uibase.framework.param.BundleParams;
import com.selvanix.music.util.ToastUtil;

@BindCommand(alias = "expectopatronum://clear_memory")
public class ClearMemoryCommand extends AMShellCommand {

    /**
     * One cleaner per command instance, reused by every confirm made through that instance.
     */
    private WhaleCacheCleaner cacheManager = new WhaleCacheCleaner();

    @Override
    protected void handle(Context context, Uri uri, BundleParams params) {
        UserTrack.trackClick("设置页","点击清理缓存",null);

        WhaleConfirmDialog dialog = WhaleConfirmDialog.Companion.newInstance("是否清除缓存？", null, false, "确认", "取消");
        dialog.setOnDialogListener(new WhaleConfirmDialog.OnDialogClickListenr() {
            @Override
            public void onConfirm() {
                dialog.dismiss();
                // The toast on the next line does not depend on what clearAll does; a failure
                // inside the executor task is not reported here.
                clearCache();
                ToastUtil.show("缓存清理成功");
            }

            @Override
            public void onCancel() {
                dialog.dismiss();
            }

            @Override
            public void onBack() {
            }
        });
        // The dialog is shown on JumperManager's current activity, not on the Context passed to
        // handle.
        DialogUtil.instance.showDialog(dialog, JumperManager.getInstance().getCurrentActivity(), "clearMemory", false);
    }

    private void clearCache() {
        AsyncExecutor.execute(() -> {
            cacheManager.clearAll();
        });
    }
}
