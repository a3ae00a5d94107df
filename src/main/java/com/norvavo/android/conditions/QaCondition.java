package com.norvavo.android.conditions;

import android.content.Context;

import com.norvavo.android.common.Tree;

import java.util.HashMap;
import java.util.Map;

/**
 * Class to gather all condition data (specific for QA version).
 */
public abstract class QaCondition extends Condition{
    public QaCondition(Context context) {
        super(context);
    }

    /**
     * Method to get complete condition object (all possible conditions).
     *
     * @param context the application context
     * @return a tree with complete condition
     */
    public static Tree getFullCondition(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null.");
        }

        // Same sections as Condition.getFullCondition, except telephony uses the QA variant.
        Map<String, Condition> conditions = new HashMap<String, Condition>();
        conditions.put("screen", new ScreenCondition(context));
        conditions.put("power", new PowerCondition(context));
        conditions.put("location", new LocationCondition(context));
        conditions.put("networking", new NetworkingCondition(context));
        // The QA telephony condition adds carrier, medium and the plain device id.
        conditions.put("telephony", new QaTelephonyCondition(context));
        conditions.put("system", new SystemCondition(context));
        conditions.put("build", new BuildCondition(context));

        Tree res = new Tree();
        for (Map.Entry<String, Condition> e : conditions.entrySet()) {
            res.attachTree(e.getKey(), e.getValue().asTree());
        }

        return res;
    }
}
