/*
 * Static helpers for sharing paint swatches and asking for app feedback. shareSwatch and
 * shareSwatches build the message text from describeSwatch plus stores links from
 * InteriorDatabaseHelper. Each swatch is rendered to a PNG through saveSwatchImage and
 * renderSwatchBitmap, exposed as a FileProvider URI, granted to the share targets and sent with a
 * send intent. showFeedbackPrompt opens a yes/no dialog that chains to showRateDialog or
 * showFeedbackDialog. contrastTextColor picks black or white for a background, while
 * applyFadeMask, loadLogoBitmap and calculateSampleSize handle bitmap masking and downsampled logo
 * loading.
 */
package com.dalsatra.nixpaint.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zenvetra.dalsatra_lib.ColorConverter;
import com.zenvetra.dalsatra_lib.ColorSpace;
import com.dalsatra.nixpaint.R;
import com.dalsatra.nixpaint.provider.InteriorDatabaseHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
  Holds static helper functions for viewing data.
 */

public class ShareHelper
{
    // Controls the scan view state
    public enum ViewMode { browsingLibrary, scanning, crossReference }

    // {Enabled, indeterminate, disabled} tristate
    public enum TriState { enabled, indeterminate, disabled }

    /**
     * Calculate best contrasting color from a given background color
     *
     * @param backgroundColor Background color
     * @return Black or white (int value)
     */
    public static int contrastTextColor(int backgroundColor)
    {
        // Use the luminance formula
        double[] rgb = new double[3];

        for (int c = 0; c < 3; c++)
        {
            double pixelValue = 0.0;

            switch (c)
            {
                case 0: pixelValue = Color.red(backgroundColor); break;
                case 1: pixelValue = Color.green(backgroundColor); break;
                case 2: pixelValue = Color.blue(backgroundColor);
            }
            // Each channel is scaled to 0..1 and then linearized with the sRGB transfer curve
            // before the weighting below.
            pixelValue /= 255.0;

            // Assign appropriate color intensity
            rgb[c] = (pixelValue <= 0.03928) ? pixelValue / 12.92 : Math.pow(((pixelValue + 0.055) / 1.055), 2.4);
        }

        // Calculate relative luminance
        double luminance = rgb[0] * 0.2126 + rgb[1] * 0.7152 + rgb[2] * 0.0722;

        // Worked cases: mid gray 128 gives 0.502, linearized to about 0.216, which is above the
        // threshold, so the text is black. Pure red gives 0.2126, also black, while pure blue
        // gives 0.0722 and white text.
        double threshold = 0.179;

        String textColor;

        // Determine best text color
        if (luminance > threshold) textColor = "#000000"; // bg is light
        else textColor = "#FFFFFF"; // bg is dark

        // Return text color as a formatted integer
        return Color.parseColor(textColor);
    }

    /*
     * Generates a swatch bitmap to be attached to the shared image.
     */

    private static Bitmap renderSwatchBitmap(Context context, PaintColor paint)
    {
        // Fixed pixel size of the shared image, independent of the device screen; the layout is
        // measured to exactly this size below.
        int swatchWidth = 1080;
        int swatchHeight = 360;
        int nameMargin = 42;

        // Inflate the share layout
        View layout = LayoutInflater.from(context).inflate(R.layout.swatch_share_layout,
                null);

        // Grab views from resulting layout
        TextView nameLabel    = layout.findViewById(R.id.color_name_label);
        TextView idLabel      = layout.findViewById(R.id.color_id_label);
        ImageView nixLogo     = layout.findViewById(R.id.nix_logo_view);

        // Set the layout's background to be the paint color
        short[] rgb8 = ColorConverter.xyzToRgb((ColorConverter.labToXyz(paint.paintLab,
                ColorSpace.DEFAULT)), ColorSpace.DEFAULT);
        // The paint's Lab is converted via XYZ to 8-bit channels. That one color fills the
        // background and, through contrastTextColor, tints both labels and the logo so they stay
        // readable on it.
        int color = Color.rgb(rgb8[0], rgb8[1], rgb8[2]);
        int textColor = ShareHelper.contrastTextColor(color);

        GradientDrawable background = new GradientDrawable();
        background.setColor(color);
        layout.setBackground(background);

        // Set labels and update their size and any layout parameters
        nameLabel.setText(paint.paintName);
        idLabel.setText(paint.paintNumber);
        nameLabel.setTextColor(textColor);
        idLabel.setTextColor(textColor);
        nameLabel.setVisibility(View.VISIBLE);
        idLabel.setVisibility(View.VISIBLE);

        float textSize;
        textSize = 45.0f;

        // Pixel units keep the 45 px text in proportion to the fixed 1080x360 bitmap instead of
        // scaling with screen density.
        nameLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        idLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // These casts need each view's layout parameters to be RelativeLayout.LayoutParams, which
        // holds when its parent in swatch_share_layout is a RelativeLayout; otherwise a
        // ClassCastException is thrown.
        RelativeLayout.LayoutParams params0 = (RelativeLayout.LayoutParams) nameLabel.getLayoutParams();
        params0.setMargins(nameMargin, nameMargin, nameMargin, 0);
        nameLabel.setLayoutParams(params0);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) idLabel.getLayoutParams();
        params1.setMargins(nameMargin, 0, nameMargin, nameMargin);
        idLabel.setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) nixLogo.getLayoutParams();
        params2.setMargins(nameMargin, 120, nameMargin, 0);
        nixLogo.setLayoutParams(params2);
        nixLogo.setVisibility(View.VISIBLE);

        nixLogo.setColorFilter(textColor);

        // Measure and lay out the view before drawing it to the bitmap
        layout.measure(View.MeasureSpec.makeMeasureSpec(swatchWidth,
                View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(swatchHeight,
                View.MeasureSpec.EXACTLY));
        // The layout was inflated without a parent, so it has no size until it is measured with
        // EXACTLY specs and laid out; drawing before these two steps would render nothing.
        layout.layout(0, 0, swatchWidth, swatchHeight);

        Bitmap bitmap = Bitmap.createBitmap(swatchWidth, swatchHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        layout.draw(canvas);

        return bitmap;
    }

    /**
     * Above 95 percent the original bitmap itself is returned. Otherwise the height is split into
     * top and bottom bands of height/12 and a middle. The lower percent of the middle gets a fully
     * opaque strip and the rest above it a strip of alpha 100, while both bands stay transparent.
     */
    public static Bitmap applyFadeMask(
            int percent,
            Bitmap original)
    {
        if (percent > 95) return original;
        int height = original.getHeight();
        // percent must leave both strips non-empty: 0 produces a zero-height opaque bitmap, which
        // Bitmap.createBitmap rejects with an IllegalArgumentException.
        int verticalBand = height / 12;
        int upperHeight = verticalBand;
        int lowerHeight = verticalBand;
        int middleHeight = height - upperHeight - lowerHeight;
        // For height 1200 and percent 40, the bands are 100 and the middle 1000. That gives an
        // opaque strip 400 tall at y=700 and a translucent strip 600 tall at y=100.
        int scaledInteractiveHeight = percent * middleHeight / 100;
        int scaledBlockedHeight = middleHeight - scaledInteractiveHeight;
        Bitmap transparent = Bitmap.createBitmap(
                original.getWidth(),
                scaledBlockedHeight,
                Bitmap.Config.ARGB_8888);
        Bitmap opaque = Bitmap.createBitmap(
                original.getWidth(),
                scaledInteractiveHeight,
                Bitmap.Config.ARGB_8888);
        opaque.eraseColor(Color.argb(255,255,255,255));
        transparent.eraseColor(Color.argb(100,255,255,255));
        Bitmap mask = Bitmap.createBitmap(
                original.getWidth(),
                original.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas maskCanvas = new Canvas(mask);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // DST_IN keeps the mask already drawn only where the original has alpha, scaling the mask
        // alpha by it. The original's colors are dropped, so the result is white pixels in the
        // original's shape.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        maskCanvas.drawBitmap(transparent,0f, verticalBand, null);
        maskCanvas.drawBitmap(opaque,0f,height - verticalBand - scaledInteractiveHeight, null);
        maskCanvas.drawBitmap(original, 0,0, paint);
        paint.setXfermode(null);
        return mask;
    }

    // Loads a bitmap for the given brand's logo.
    public static Bitmap loadLogoBitmap(
            Context context,
            String brandName,
            float outputWidth)
    {
        // Logos are looked up at files/download/logos/<stored database version>/<brandName>.png; a
        // missing file returns null, so callers must handle null.
        String version = Integer.toString(InteriorDatabaseHelper.getStoredDatabaseVersion(context));
        String filename = "download" +
                File.separator + "logos" +
                File.separator + version +
                File.separator + brandName + ".png";
        File logoFile = new File(context.getFilesDir(), filename);
        if (logoFile.exists())
        {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // calculateSampleSize gets a data width of 3.0 against outputWidth, and the decoder
            // subsamples by the power of two it returns.
            options.inSampleSize = calculateSampleSize(3.0f, outputWidth);
            options.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(logoFile.getAbsolutePath(), options);
        }
        else
        {
            return null;
        }
    }

    /**
     * Grants read and write access to the URI to every package with an activity that can handle
     * the intent as built so far. The type and extras must therefore be set first, so the query
     * matches the apps the share will reach.
     */
    private static void grantUriToHandlers(
            Context context,
            Intent intent,
            Uri uri)
    {
        List<ResolveInfo> resInfoList =
                context.getPackageManager().queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);

        for (ResolveInfo resolveInfo : resInfoList)
        {
            String packageName = resolveInfo.activityInfo.packageName;

            context.grantUriPermission(packageName, uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * A feedback dialog appears if the user is not happy with the app. An email or call builder
     * can be initiated by the user to get in contact with the app development team.
     *
     * @param context Application context
     */
    private static void showFeedbackDialog(Context context)
    {
        // Builder for the feedback dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AlertDialogStyle);

        // Setup feedback message
        builder.setMessage(context.getString(R.string.feedback_message_negative));

        // Send user to email with support address
        builder.setPositiveButton(context.getString(
                R.string.feedback_email), ((dialog, which) ->
                {
                    dialog.dismiss();

                    // Open user mail app
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    // A bare mailto: address with ACTION_SENDTO limits the targets to mail apps,
                    // and the chooser lets the user pick one.
                    intent.setData(Uri.parse("mailto:"
                            + context.getString(R.string.feedback_email_address)));
                    context.startActivity(Intent.createChooser(intent,
                            context.getString(R.string.feedback_contact)));
                }));

        // Bring user to call app with support number
        builder.setNegativeButton(context.getString(R.string.feedback_call), ((dialog, which) ->
        {
            dialog.dismiss();

            // Open user call (phone) app
            Intent intent = new Intent(Intent.ACTION_DIAL);
            // ACTION_DIAL only fills the number into the dialer, so no call permission is needed
            // and the user places the call.
            intent.setData(Uri.parse("tel:" + context.getString(R.string.feedback_phone_number)));
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.feedback_call)));
        }));

        // Dismiss dialog
        builder.setNeutralButton(context.getString(R.string.feedback_no_thanks), ((dialog, which)
                -> dialog.cancel()));

        // Show feedback builder window
        builder.create().show();
    }

    /**
     * A rating and feedback requests dialog appears. It
     * include options for rating on Google Play, rating
     * via email, or to dismiss the prompt.
     *
     * @param context Application context
     */
    private static void showRateDialog(Context context)
    {
        // Builder for the rate dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AlertDialogStyle);
        builder.setMessage(context.getString(R.string.feedback_message_positive));
        builder.setPositiveButton(context.getString(R.string.feedback_rate), ((dialog, which) ->
        {
            dialog.dismiss();

            // Bring user to Google Play to rate app
            try
            {
                // The market: scheme opens the Play Store app. If no app handles it, startActivity
                // throws ActivityNotFoundException and the web page is opened instead.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
                        .parse("market://details?id=" + "com.dalsatra.nixpaint")));
            }
            catch (ActivityNotFoundException anfe)
            {
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                        "https://play.google.com/store/apps/details?id=" + "com.dalsatra.nixpaint")));
            }
        }));

        builder.setNegativeButton(context.getString(R.string.feedback_email), ((dialog, which) ->
        {
            dialog.dismiss();

            // Open user mail app
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:"
                    + context.getString(R.string.feedback_email_address)));
            context.startActivity(Intent.createChooser(intent,
                    context.getString(R.string.feedback_contact)));
        }));

        // Dismiss dialog
        builder.setNeutralButton(context.getString(R.string.feedback_no_thanks), ((dialog, which)
                -> dialog.cancel()));

        // Show rate dialog window
        builder.create().show();
    }

    // Shares a single swatch image along with its description.
    public static void shareSwatch(Context context,
                                   PaintColor swatch)
    {
        // Set up sharing intent
        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(context.getString(R.string.share_heading,
                context.getString(R.string.app_name),
                context.getString(R.string.url_nix)));
        descriptionBuilder.append("\n\n");

        // The notes field is shown as the customer name line and must be non-null; an empty string
        // leaves the line out.
        String username = swatch.notes;
        StringBuilder mainResultNotesBuilder = new StringBuilder();
        if (!username.isEmpty())
        {
            mainResultNotesBuilder.append(context.getString(R.string.title_customer_name));
            mainResultNotesBuilder.append(": ");
            mainResultNotesBuilder.append(username);
            mainResultNotesBuilder.append("\n");
        }

        mainResultNotesBuilder.append(describeSwatch(context, swatch));
        mainResultNotesBuilder.append("\n");
        String mainResult = mainResultNotesBuilder.toString();

        descriptionBuilder.append(mainResult);
        InteriorDatabaseHelper databaseHelper =
                InteriorDatabaseHelper.getInstance(context);
        // An empty search key skips the database lookup; the check below covers both a null and an
        // empty URL.
        String storesUrl = (swatch.getSearchKey().isEmpty()) ?
                "" : databaseHelper.getStoresUrl(swatch.getSearchKey());
        if (storesUrl != null && !storesUrl.isEmpty())
        {

            String sText = context.getString(R.string.share_url_hint, storesUrl);
            descriptionBuilder.append(sText);
            descriptionBuilder.append("\n\n");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionBuilder.toString());

        // If the image cannot be saved, the exception is printed and the share still starts with
        // the text only.
        try
        {
            File imageFile = saveSwatchImage(context, swatch);
            Uri imageUri = FileProvider.getUriForFile(context,
                    "com.dalsatra.nixpaint.fileprovider", imageFile);
            // Called after the type and text are set, so the handler query matches the share
            // targets; the read flag on the intent also covers the app that receives it.
            grantUriToHandlers(context, shareIntent, imageUri);
            shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        context.startActivity(shareIntent);
    }

    /*
     * Shares the images of several swatches along with their descriptions.
     */
    public static void shareSwatches(Context context,
                                     ArrayList<PaintColor> swatches)
    {
        ArrayList<String> swatchBrandCollectionNameKeys = new ArrayList<>();
        InteriorDatabaseHelper databaseHelper =
                            InteriorDatabaseHelper.getInstance(context);

        // Set up sharing intent
        StringBuilder descriptionBuilder = new StringBuilder();
        descriptionBuilder.append(context.getString(R.string.share_heading,
                context.getString(R.string.app_name),
                context.getString(R.string.url_nix)));

        descriptionBuilder.append("\n\n");
        // The list must be non-empty: get(0) throws on an empty list, and the customer name comes
        // from the first swatch only.
        String notes = swatches.get(0).notes;

        if(!notes.isEmpty())
        {

            String user = context.getString(R.string.title_customer_name);
            descriptionBuilder.append(user);
            descriptionBuilder.append(": ");
            descriptionBuilder.append(swatches.get(0).notes+"\n\n");
        }

        // Base descriptions
        for(int i = 0; i < swatches.size(); i++)
        {
            PaintColor swatch = swatches.get(i);
            String brandCollectionNameKey = swatch.getSearchKey();
            // Each search key is collected once, in first-seen order, so several swatches from one
            // collection produce a single stores link.
            if (!brandCollectionNameKey.isEmpty()
                    && !swatchBrandCollectionNameKeys.contains(brandCollectionNameKey))
            {
                swatchBrandCollectionNameKeys.add(brandCollectionNameKey);
            }

            // Headings are numbered from 1, in the same order as the images attached below.
            String mainResult = context.getString(R.string.title_color_share_heading,(i+1));
            mainResult += describeSwatch(context, swatches.get(i));
            mainResult += "\n";
            descriptionBuilder.append(mainResult);
        }
        String storesUrl;
        StringBuilder storesUrlsBuilder = new StringBuilder();
        for (String brandCollectionNameKey : swatchBrandCollectionNameKeys)
        {
            storesUrl = (brandCollectionNameKey.isEmpty()) ?
                    "" : databaseHelper.getStoresUrl(brandCollectionNameKey);
            if (storesUrl != null && !storesUrl.isEmpty())
            {
                storesUrlsBuilder.append(storesUrl);
                storesUrlsBuilder.append("\n");
            }
        }
        // All links go into one share_url_hint string, one per line; nothing is added when no key
        // yields a URL.
        if (storesUrlsBuilder.length() > 0)
        {
            String sText = context.getString(R.string.share_url_hint, storesUrlsBuilder.toString());
            descriptionBuilder.append(sText);
            descriptionBuilder.append("\n\n");
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        shareIntent.setType("image/png");
        shareIntent.putExtra(Intent.EXTRA_TEXT, descriptionBuilder.toString());

        try
        {
            ArrayList<Uri> imageUris = new ArrayList<>();
            for (PaintColor swatch : swatches)
            {
                File bitmapFile = saveSwatchImage(context, swatch);
                Uri imageUri = FileProvider.getUriForFile(context,
                        "com.dalsatra.nixpaint.fileprovider", bitmapFile);
                grantUriToHandlers(context, shareIntent, imageUri);
                imageUris.add(imageUri);
            }
            // The URI list is attached only after every image is saved, so a single failure leaves
            // all images off and a text-only share starts.
            shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM,imageUris);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
        context.startActivity(shareIntent);
    }

    // Prompts the user for feedback (or ask for a rating)
    public static void showFeedbackPrompt(Context context)
    {
        // Builder for the feedback prompt dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(context,
                R.style.AlertDialogStyle);

        // Setup first feedback message
        builder.setMessage(context.getString(R.string.feedback_message1));

        // Proceed to rating dialog
        builder.setPositiveButton(context.getString(R.string.yes), ((dialog, id) ->
                {
                    // Yes leads to the rating dialog and No to the feedback dialog; each closes
                    // the prompt before opening the next.
                    dialog.dismiss();

                    // Dismiss prompt dialog and create rating dialog
                    ShareHelper.showRateDialog(context);

                }));

        // Proceed to feedback dialog
        builder.setNegativeButton(context.getString(R.string.no), ((dialog, which) ->
                {
                    dialog.dismiss();

                    // Dismiss prompt dialog and create feedback dialog
                    ShareHelper.showFeedbackDialog(context);

                }));

        // Show user the feedback prompt
        builder.create().show();
    }

    // Renders the swatch into a bitmap that is saved to the app's
    // directory in the file system, in preparation for it to be shared.
    // An IOException can be thrown if an issue occurs while writing the
    // raw bitmap data to the file system.
    private static File saveSwatchImage(Context context, PaintColor paint) throws IOException
    {
        Bitmap paintBitmap = renderSwatchBitmap(context, paint);

        // Replace any spaces and dashes in the title with underscores
        String imageName = new SimpleDateFormat("yyyyMMdd_HHmmss",
                java.util.Locale.US).format(new Date())
                + "_" + paint.paintName.replaceAll("\\s+", "_")
                .replaceAll("-", "_");

        // Create folder if necessary
        File imagePath = new File(context.getFilesDir(), "swatches");
        // imageName is a US-locale timestamp, so its digits do not depend on the device locale,
        // followed by the paint name with whitespace runs and dashes turned into underscores. A
        // paint named "Soft  Sky-Blue" gives "_Soft_Sky_Blue" after the timestamp.
        File imageFile = null;
        boolean exists = imagePath.exists();
        // Returns null when the folder neither exists nor can be created. createTempFile adds a
        // unique number before ".png", so two saves in the same second do not collide.
        if (exists || imagePath.mkdirs())
        {
            // Save image to the app's directory in preparation to share it
            imageFile = File.createTempFile(imageName, ".png", imagePath);

            // Write the raw bitmap data to the image file
            try (FileOutputStream output = new FileOutputStream(imageFile))
            {
                // PNG is lossless, so compress ignores the quality of 100; try-with-resources
                // closes the stream even if compress throws.
                paintBitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        }

        return imageFile;
    }

    // Generates, customizes and returns a summary description of the paint color.
    private static String describeSwatch(Context context, PaintColor paint)
    {
        // Build summary description
        StringBuilder descriptionBuilder = new StringBuilder();

        String roomName = paint.roomName;

        // roomName must be non-null; an empty name leaves out the room line.
        if (!roomName.equals(""))
        {
            descriptionBuilder.append(context.getString(R.string.title_room_name));
            descriptionBuilder.append(": ");
            descriptionBuilder.append(roomName);
            descriptionBuilder.append("\n");
        }

        // The main line reads Brand (Collection): Name - Number, followed by the LRV from
        // getLuminance rounded to a whole number, so 57.6 prints as "LRV: 58".
        descriptionBuilder.append(paint.brand);
        descriptionBuilder.append(" (");
        descriptionBuilder.append(paint.collection);
        descriptionBuilder.append("): ");
        descriptionBuilder.append(paint.paintName);
        descriptionBuilder.append(" - ");
        descriptionBuilder.append(paint.paintNumber);
        descriptionBuilder.append("\n");
        descriptionBuilder.append(
                String.format(Locale.CANADA,"LRV: %.0f\n",paint.getLuminance()));

        // Append the paint's notes
        ArrayList<String> notes = paint.getNames(Boolean.FALSE);
        if(!notes.isEmpty())
        {
            descriptionBuilder.append(context.getString(R.string.title_notes));
            // The single leading space comes before the first note only; each note ends with its
            // own newline.
            descriptionBuilder.append(":"+"\n"+" ");

            for(String s : notes)
            {
                descriptionBuilder.append(s);
                descriptionBuilder.append("\n");
            }
        }

        return descriptionBuilder.toString();
    }

    /**
     * For positive widths, returns 1 unless the data is wider than the display, and otherwise the
     * largest power of two that keeps the decoded width at least displayWidth. For example, data
     * 1000 and display 200 give 500, then 250, then 125 for the halved width, so the result is 4
     * and the decoded width is 250.
     */
    private static int calculateSampleSize(
            float dataWidth,
            float displayWidth)
    {
        int sampleSize = 1;
        if(dataWidth > displayWidth)
        {
            float halfWidth = dataWidth / 2;
            while ((halfWidth / sampleSize) >= displayWidth)
            {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }






}
