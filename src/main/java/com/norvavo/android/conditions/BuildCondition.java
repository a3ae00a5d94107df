/*
 * Counts app launches and spots a client version change by keeping both in private shared
 * preferences. Each construction raises the stored count by one and saves the current version, and
 * asTree reports the count, an installation flag and any previous version.
 */
package com.norvavo.android.conditions;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvavo.android.Applause;
import com.norvavo.android.common.Tree;

public class BuildCondition extends Condition {
    int launch_count = 0;
    boolean installation = false;
    int changed_from = -1;

    public BuildCondition(Context context) {
        super(context);

        SharedPreferences sp =
                context.getSharedPreferences("ApplauseBuildCondition", Context.MODE_PRIVATE);
        launch_count = sp.getInt("launchCount", 0);
        int current = Applause.getClient().getClientVersion().getNumber();
        // With no stored version this falls back to current, so the first launch never reports a
        // change.
        int previous = sp.getInt("prevVersion", current);
        if (previous != current) {
            changed_from = previous;
        }

        launch_count++;

        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("launchCount", launch_count);
        editor.putInt("prevVersion", current);
        editor.commit();
    }

    @Override
    public Tree asTree() {
        Tree tree = new Tree();
        tree.setValue("launch_count", launch_count);
        // True only when the stored count was 0 before this launch, giving 1.
        tree.setValue("installation", launch_count == 1);
        if (changed_from != -1) {
            tree.setValue("changed_from", changed_from);
        }
        return tree;
    }
}
