/*
 * Keeps a per-session list of recently visited table-name and key-prefix pairs and renders it as a
 * drop-down that navigates to the chosen entry. The constructor picks up the list stored under
 * "recent-links" in the session or starts empty. remember moves a pair to the front and stores the
 * list back. render rebuilds each entry's key in a temporary Cu to make its label and URL.
 */
package com.dorsavo.remote;

import com.jaltalio.parsing.Parser;
import com.dorsavo.Cu;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;

class RecentLinks {
    RecentHistory history = new RecentHistory();

    /**
     * Newest entry first, capped at 30 entries by addEntry.
     */
    static class RecentHistory extends ArrayList<RecentHistory.RecentEntry> {
        static class RecentEntry {
            private String name; // data item table name
            private Object[] values; // data item key prefix

            RecentEntry(final String name, final Cu key) {
                this.name = name;
                // Keeps the key as its component array, which restore appends back into a cleared
                // key.
                this.values = key.toComponentArray();
            }

            public boolean matches(final RecentEntry entry) {
                return entry.name.equals(name) && Arrays.equals(entry.values, values);
            }

            String getName() {
                return name;
            }

            void restore(final Cu key) {
                key.clear().append(values);
            }
        }

        void addEntry(final String name, final Cu key) {
            add(0, new RecentEntry(name, key));
            // Drops the oldest entries from the tail until 30 remain.
            while (size() > 30)
                remove(size() - 1);
        }

        void removeEntry(final String name, final Cu key) {
            final RecentEntry entry = new RecentEntry(name, key);
            for (int i = 0; i < size(); i++) {
                final RecentEntry e = get(i);
                if (e.matches(entry)) {
                    remove(i);
                }
            }
        }
    }

    RecentLinks(final HttpServletRequest request) {
        // A missing attribute, or one of another type, leaves the fresh empty history in place.
        final Object obj = request.getSession().getAttribute("recent-links");
        if (obj instanceof RecentHistory)
            history = (RecentHistory)obj;
    }

    void remember(HttpServletRequest request, final String name, final Cu key) throws IOException {
        // With a null name or key nothing is recorded, but the history is still stored in the
        // session.
        if (name != null && key != null) {
            // Removing before adding moves a revisited pair to the front instead of listing it
            // twice.
            history.removeEntry(name, key);
            history.addEntry(name, key);
        }
        request.getSession().setAttribute("recent-links", history);
    }

    void render(HttpServletRequest request, final ServletOutputStream w) throws IOException {
        w.println("<span class=\"text\">Recent Prefixes:&nbsp;</span>");
        w.println("<select name=\"recent-links\" onchange=\"window.location.href=this.value;\">");
        // One Cu is reused for all entries; restore clears it each time, and try-with-resources
        // closes it after the loop.
        try (final Cu key = Cu.alloc()) {
            for (int i = 0; i < history.size(); i++) {
                final String name = history.get(i).getName();
                history.get(i).restore(key);
                final String shortName = name + " " + key.toString();
                final String value = UrlKeys.buildKeyUrl(request, name, key);
                // The option value is the entry's key URL plus "?action=edit", so the select's
                // onchange opens that entry for editing. The URL and label are escaped for HTML.
                w.println("<option value=\""+
                           Parser.htmlAttributeEscape(value)+
                           "?action=edit\">" +
                           "<span class=\"text\">" +
                           Parser.htmlEscape(shortName) +
                           "</span>" +
                           "</option>");
            }
            w.println("</select>");
        }
    }
}
