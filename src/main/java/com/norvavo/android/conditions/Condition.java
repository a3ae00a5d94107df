package com.norvavo.android.conditions;

import android.content.Context;

import com.norvavo.android.common.Tree;

import java.util.HashMap;
import java.util.Map;

/*
 * Abstract superclass for all conditions.
 */
public abstract class Condition {
    /**
     * An instance of a context.
     */
    private Context context;

    /**
     * Getter for {@link Context} instance.
     *
     * @return current context object
     */
    public Context getContext() {
        return context;
    }

    /**
     * Constructor.
     * Sets the associate context.
     *
     * @param context an instance of {@link Context}.
     */
    public Condition(Context context) {
        // we can't proceed without any context
        if (context == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        this.context = context;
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

        // A HashMap gives no fixed order of evaluation; each condition is keyed by its section
        // name in the result.
        Map<String, Condition> conditions = new HashMap<String, Condition>();
        // Constructors run eagerly here, so conditions that fetch in their constructor do so even
        // before asTree.
        conditions.put("screen", new ScreenCondition(context));
        conditions.put("power", new PowerCondition(context));
        conditions.put("location", new LocationCondition(context));
        conditions.put("networking", new NetworkingCondition(context));
        conditions.put("telephony", new MarketTelephonyCondition(context));
        conditions.put("system", new SystemCondition(context));
        conditions.put("build", new BuildCondition(context));

        Tree res = new Tree();
        for (Map.Entry<String, Condition> e : conditions.entrySet()) {
            res.attachTree(e.getKey(), e.getValue().asTree());
        }

        return res;
    }

    /**
     * Abstract method to get a tree representation of a current condition.
     *
     * @return tree representation of the current condition
     */
    public abstract Tree asTree();
}
