/*
 * Holds a rule with its condition tree, ownership fields and a map of action nodes keyed by
 * string. Rules are equal when both keys are non-empty and match ignoring case, else only when
 * they are the same object.
 */
package com.lorvivel.command;

import android.text.TextUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class Rule
{

    public String key;
    public String ruleName;
    public String ownerName;
    public String category;
    public Condition condition;

    public String description;
    public String source;
    public boolean enabled;
    public String nodeId;
    public String name;
    public String userId;
    public String contactId;
    public HashMap<String, RelatedNode> actions;
    public boolean paused = false;
    public long lastFiredAt = 0;
    public int fireCount = 0;
    public String eventCode;
    public long createdAt;
    public long updatedAt;

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof Rule)) {
            return super.equals(object);
        }

        Rule r = (Rule) object;

        if (TextUtils.isEmpty(r.key) || TextUtils.isEmpty(key))
        {
            return super.equals(object);
        }

        return r.key.equalsIgnoreCase(key);
    }

    public static final class RelatedNode
    {

        public String eventKey;
        public String ruleKey;
        public String contactId;
        public String sourceNodeId;
        public String userId;
        public String nodeId;
        public String nodeName;
        public String label;

        public RelatedNode()
        {
        }

        /**
         * Builds an action target from a JSON entry plus the owning rule, which must be non-null:
         * the rule supplies its key, contact and user, and its own nodeId as sourceNodeId, while
         * nodeId comes from the JSON.
         */
        public RelatedNode(
                JSONObject obj,
                String eventKey,
                Rule r)
        {
            this.eventKey = eventKey;
            // optString yields an empty string, not null, for a missing key.
            nodeName = obj.optString("nodeName");
            nodeId = obj.optString("nodeId");
            label = obj.optString("label");
            this.ruleKey = r.key;
            this.contactId = r.contactId;
            this.sourceNodeId = r.nodeId;
            this.userId = r.userId;
        }

    }
}
