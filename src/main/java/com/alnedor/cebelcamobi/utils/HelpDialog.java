/*
 * Shows help text in a modal alert. When a list of sections is supplied, the alerts form a loop:
 * pressing OK opens a menu of section titles, and picking a title opens that section's help with
 * the same list, so its OK button returns to the menu. The loop ends only when the menu is
 * dismissed, because the help alert itself cannot be cancelled. HelpSection is a plain holder for
 * the menu label, title, content and link of one entry.
 */
package com.alnedor.cebelcamobi.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.widget.ArrayAdapter;

import com.alnedor.cebelcamobi.R;

import java.util.ArrayList;

/**
 * HelpDialog - Dialog for displaying help information with optional navigation
 */
public class HelpDialog {
    
    /**
     * HelpSection - Represents a help section with title, content, and optional link
     */
    public static class HelpSection {
        private String menuTitle;
        private String title;
        private String content;
        private String link;
        
        public HelpSection(String menuTitle, String title, String content, String link) {
            this.menuTitle = menuTitle;
            this.title = title;
            this.content = content;
            this.link = link;
        }
        
        public String getMenuTitle() {
            return menuTitle;
        }
        
        public void setMenuTitle(String menuTitle) {
            this.menuTitle = menuTitle;
        }
        
        public String getTitle() {
            return title;
        }
        
        public void setTitle(String title) {
            this.title = title;
        }
        
        public String getContent() {
            return content;
        }
        
        public void setContent(String content) {
            this.content = content;
        }
        
        public String getLink() {
            return link;
        }
        
        public void setLink(String link) {
            this.link = link;
        }
    }
    
    /**
     * Show a simple help dialog with title and message
     * @param context Activity context
     * @param title Dialog title
     * @param message Dialog message (can contain HTML)
     */
    public static void show(final Context context, final String title, final String message) {
        // Passing null sections makes the OK button simply close the alert.
        show(context, title, message, null);
    }
    
    /**
     * Show a help dialog with title, message, and navigation menu
     * @param context Activity context
     * @param title Dialog title
     * @param message Dialog message (can contain HTML)
     * @param sections List of help sections for navigation menu
     */
    public static void show(final Context context, final String title, final String message, final ArrayList<HelpSection> sections) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The alert is not cancellable, so back or an outside tap does not close it; the only way
        // out is the OK button.
        builder.setCancelable(false)
                .setPositiveButton("V redu", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // If sections are provided, show navigation menu
                        if (sections != null) {
                            showMenu(context, sections);
                        }
                    }
                })
                .setIcon(R.drawable.ic_launcher)
                .setTitle(title)
                .setMessage(Html.fromHtml(message));
        
        AlertDialog alert = builder.create();
        alert.show();
    }
    
    /**
     * Show navigation menu for help sections
     * @param context Activity context
     * @param sections List of help sections
     */
    public static void showMenu(final Context context, final ArrayList<HelpSection> sections) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        
        // Extract menu titles
        ArrayList<String> menuTitles = new ArrayList<>();
        // Titles are added in list order, so the adapter position equals the section index used in
        // the click handler.
        for (int i = 0; i < sections.size(); i++) {
            menuTitles.add(sections.get(i).getMenuTitle());
        }
        
        // Create adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<>(
                context, 
                android.R.layout.select_dialog_item, 
                menuTitles.toArray(new String[menuTitles.size()]));
        
        // Set adapter and click listener
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Show the selected help section
                HelpSection selectedSection = sections.get(which);
                show(context, selectedSection.getTitle(), selectedSection.getContent(), sections);
            }
        });
        
        AlertDialog dialog = builder.create();
        // The title is set on the created dialog. The menu stays cancellable, which is what ends
        // the help loop.
        dialog.setTitle("Pomoč");
        dialog.show();
    }
}
