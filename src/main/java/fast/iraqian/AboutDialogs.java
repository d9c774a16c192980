package fast.iraqian;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

final class AboutDialogs {

    /**
     * Every view lookup is null-checked, so a layout that lacks any of these ids still yields a
     * dialog. The title uses the unthemed context, while the layout and the builder use the themed
     * one.
     */
    static AlertDialog createAboutDialog(final Context context) {

        // Create dialog
        final String title = context.getString(R.string.about_dialog_title, context.getString(R.string.app_name));
        // The content and the dialog frame both pick up the AboutDialog style because inflation
        // and building go through this same wrapper.
        final ContextThemeWrapper wrapped = new ContextThemeWrapper(context, R.style.AboutDialog);
        final View view = View.inflate(wrapped, R.layout.about_dialog, null);

        // Update version
        final TextView version = (TextView) view.findViewById(R.id.app_version);
        if (version != null)
            version.setText(Html.fromHtml(context.getString(R.string.about_dialog_app_version, getAppVersion(context))));

        // Update developer
        final TextView developer = (TextView) view.findViewById(R.id.app_developer);
        if (developer != null) {
            developer.setText(Html.fromHtml(context.getString(R.string.about_dialog_developed_by, "<b>Sample Dev</b>")));
            developer.setVisibility(View.VISIBLE);
        }

        // Update build version
        final TextView buildVersion = (TextView) view.findViewById(R.id.build_version);
        if (buildVersion != null) {
            buildVersion.setText(context.getString(R.string.about_dialog_build_version, "4.6.2/336"));
        }

        // Update copyright
        final TextView copyright = (TextView) view.findViewById(R.id.copyright);
        if (copyright != null)
            copyright.setText(context.getString(R.string.about_dialog_copyright, "2016"));

        // Show separator
        final View separator = view.findViewById(R.id.about_separator);
        if (separator != null)
            separator.setVisibility(View.VISIBLE);


        View andromo = view.findViewById(R.id.about_andromo);
        if (andromo != null)
            andromo.setVisibility(View.GONE);

        View logo = view.findViewById(R.id.andromo_logo);
        if (logo != null)
            logo.setVisibility(View.GONE);

        View banner = view.findViewById(R.id.andromo_banner);
        if (banner != null)
            banner.setVisibility(View.GONE);

        TextView customText = (TextView) view.findViewById(R.id.custom_text);
        if (customText != null)
            customText.setVisibility(View.GONE);

        // AnalyticsSupport.start runs on every call, before the notice view is hidden.
        AnalyticsSupport.start();
        View notice = view.findViewById(R.id.analytics_notice);
        if (notice != null)
            notice.setVisibility(View.GONE);

        // The OK button has no listener, so pressing it just dismisses the dialog.
        return new AlertDialog.Builder(wrapped)
                .setTitle(title)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setIcon(R.drawable.ic_launcher_icon)
                .create();
    }

    /**
     * Returns the package's versionName, or an empty string when the lookup throws
     * NameNotFoundException.
     */
    private static String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA).versionName;
        }
        catch (PackageManager.NameNotFoundException ignored) {
        }
        return result;
    }
}
