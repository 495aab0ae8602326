/*
 * Builds a parameterised selection for searching users through the user content provider and runs
 * the query. Each filter is appended as SQL text with ? placeholders, and its values are collected
 * in a list in the same order. That list becomes the selection arguments, so every placeholder
 * must be paired with its argument in sequence.
 */
package to.typing.util;

import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import to.typing.content_providers.contracts.UserContract;

/**
 * Static helpers only; the class keeps no state.
 */
public class SearchQueryHelper {

    /**
     * Same search without the typing-user restriction.
     */
    public static Cursor cursorForUserSearchQuery(Context context, String query, boolean onlyContacts,
            List<String> onlyFromThisJids, List<String> notFromThisJids) {
        return cursorForUserSearchQuery(context, query, onlyContacts, onlyFromThisJids, notFromThisJids, false);
    }

    public static Cursor cursorForUserSearchQuery(Context context, String query, boolean onlyContacts,
            List<String> onlyFromThisJids, List<String> notFromThisJids, boolean onlyTypingUsers) {
        // A null query is treated as empty. After trimming, an empty query makes both LIKE
        // patterns '%%', which match every non-null name.
        if (query == null) {
            query = "";
        }
        query = query.trim();

        StringBuilder sb = new StringBuilder();
        List<String> composingArgs = new ArrayList<String>();

        if (onlyTypingUsers) {
            // This clause comes first, so its argument "1" must be added before the name
            // arguments.
            sb.append("is_typing_user" + "=? AND");
            composingArgs.add("1");
        }

        // match the query in the real name, or in the user name when there is no real name
        final String realnameMatch = "(" + "realname" + " LIKE '%' || ? || '%')";
        final String usernameMatch = "(" + "username" + " LIKE '%' || ? || '%')";
        final String noRealnameMatch = "(" + "realname" + " IS NULL OR " + "realname" + "=?)";
        // The three placeholders take the query, an empty string and the query again, in that
        // order. A user who has a real name is matched only on it; the user name is searched only
        // when realname is null or empty.
        sb.append("(").append(realnameMatch).append(" OR (").append(noRealnameMatch).append(" AND ")
                .append(usernameMatch).append("))");
        composingArgs.add(query);
        composingArgs.add("");
        composingArgs.add(query);

        if (onlyContacts) {
            sb.append(" AND (").append("contact").append("=?)");
            composingArgs.add("1");
        }

        // Builds one placeholder per id, so three ids give jid IN (?,?,?). A null or empty list
        // adds no clause.
        if (onlyFromThisJids != null && onlyFromThisJids.size() > 0) {
            int arrayLen = onlyFromThisJids.size();
            sb.append(" AND ").append("jid").append(" IN (");
            for (int ii = 0; ii < arrayLen; ++ii) {
                sb.append("?");
                if (ii != arrayLen - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            composingArgs.addAll(onlyFromThisJids);
        }

        if (notFromThisJids != null && notFromThisJids.size() > 0) {
            int arrayLen = notFromThisJids.size();
            sb.append(" AND ").append("jid").append(" NOT IN (");
            for (int ii = 0; ii < arrayLen; ++ii) {
                sb.append("?");
                if (ii != arrayLen - 1) {
                    sb.append(",");
                }
            }
            sb.append(")");
            composingArgs.addAll(notFromThisJids);
        }

        String selection = sb.toString();
        String[] selectionArgs = new String[composingArgs.size()];
        composingArgs.toArray(selectionArgs);
        // The extra column columnC joins the real name and the user name and is used for the sort
        // order, lower-cased so the ordering ignores case.
        return context.getContentResolver().query(UserContract.CONTENT_URI,
                new String[] { "realname" + "||" + "username" + " AS columnC", "*" }, selection,
                selectionArgs, "lower(columnC) ASC");
    }

}
