/*
 * Holds a table's state parsed from JSON, including the current spinner and target users, and
 * reports whether the table is public.
 */
package com.garravel.spinthebottle.models;

import org.json.JSONObject;

public class SPKTable {
     public Integer table_id;
     public String title;
     public String type;
     public Integer bottle_type;
     public String status;
     public Integer users_count;
     public SPKUser spinner;
     public SPKUser target;

     public boolean isPublic() {
          // A table with no type counts as public, and the match ignores case, so "PUBLIC" counts
          // as well.
          return type == null || type.equalsIgnoreCase("public");
     }

     public static SPKTable optFromJson(JSONObject jsonObject) {
          SPKTable item = new SPKTable();
          item.table_id = jsonObject.optInt("table_id");
          item.title = jsonObject.optString("title");
          // The null fallback keeps an absent type null rather than "", and isPublic reads null as
          // public.
          item.type = jsonObject.optString("type", null);
          item.bottle_type = jsonObject.optInt("bottle_type");
          item.status = jsonObject.optString("status");
          item.users_count = jsonObject.optInt("users_count");
          // spinner and target stay null when their objects are absent, because
          // SPKUser.optFromJson returns null for null input.
          item.spinner = SPKUser.optFromJson(jsonObject.optJSONObject("spinner"));
          item.target = SPKUser.optFromJson(jsonObject.optJSONObject("target"));
          return item;
     }
}
