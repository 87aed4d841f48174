/*
 * Renders a type 1 list row with a cover image, a left image, a title, an optional subtitle, a
 * percent label, a right icon button and a loading spinner over an overlay. findViews looks up the
 * child views and records the layout's sizes as defaults. updateView then applies the row's
 * ItemData, falling back to those defaults wherever the data holds zero. bindListeners passes left
 * and right taps to the list's event listener with the row position. The left image comes from a
 * local file, a thumbnail, a cached download or a default icon.
 */
package com.drarano.mydlink.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;

import app.net.ImageLoader;

import com.drarano.framework.ui.control.ListItem;
import com.drarano.framework.ui.control.ListItemView;
import com.drarano.mydlink.R;
import com.drarano.mydlink.common.DeviceUtils;

public class DownloadItemView extends ListItemView {

    private Context context;
    private ImageView coverImage;
    private ImageView leftButton;
    private ImageView rightButton;
    private TextView titleText;
    private TextView subText;
    private TextView progressText;
    private ProgressBar progressBar;
    private TextView percentText;
    /**
     * Shared loader, obtained once in the constructor; updateView asks it to fetch remote images
     * that are not yet in the storage folder.
     */
    ImageLoader downloader;

    /**
     * Sizes and margins read from the inflated layout in findViews; updateView scales from them or
     * uses them when ItemData leaves a value at zero.
     */
    private int defaultCoverHeight;
    private int defaultLeftMargin;
    private int defaultImageWidth;
    private int defaultImageHeight;
    private int defaultTextLeftMargin;
    private int defaultButtonWidth;
    private int defaultButtonHeight;
    /**
     * Layout background color, captured only for type 1 rows and only when the background is a
     * plain ColorDrawable; otherwise it stays 0.
     */
    private int defaultBackgroundColor;
    private RelativeLayout overlayLayout;

    public DownloadItemView(Context context, ListItem item, int position){
        super(context, item, position);
        this.context = context;
        downloader = ImageLoader.getInstance(context);
    }

    /**
     * Picks the folder where downloaded images are looked up: the app's internal files directory,
     * or external storage when that path is empty. If external storage is not mounted, it returns
     * the fixed path /mnt/sdcard. If storage is mounted but not writable, it returns the empty
     * string. Any exception keeps the value found so far, so a caller can receive an empty string
     * and build a path that starts with a slash.
     */
    private String resolveStorageDir(Context context){
        String folder = "";
        try{
            if(context != null){
                folder = context.getFilesDir().getPath();
            }
            if (folder == null || folder.equals(""))
            {
                boolean bExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
                if (!bExist)
                {
                    folder = "/mnt/sdcard";
                    return folder;
                }
                else
                {
                    if (Environment.getExternalStorageDirectory().canWrite())
                    {
                        folder = Environment.getExternalStorageDirectory().getPath();
                    }
                }
            }
        }catch(Exception ex){
            // keep whatever folder was resolved so far
        }
        return folder;
    }

    @Override
    protected void findViews() {
        // When viewReady, a flag from ListItemView, is false, nothing is looked up and every view
        // field stays null.
        if(viewReady == false){
            return;
        }
        coverImage = (ImageView) itemView.findViewById(R.id.coverImage);
        // The cover's layout height is saved so updateView can restore it for rows whose ItemData
        // gives no positive imageHeight.
        defaultCoverHeight = ((RelativeLayout.LayoutParams) coverImage.getLayoutParams()).height;

        leftButton = (ImageView) itemView.findViewById(R.id.leftButton);
        rightButton = (ImageView) itemView.findViewById(R.id.rightButton);
        titleText = (TextView) itemView.findViewById(R.id.titleText);
        subText = (TextView) itemView.findViewById(R.id.subText);
        progressText = (TextView) itemView.findViewById(R.id.progressText);
        overlayLayout = (RelativeLayout)itemView.findViewById(R.id.overlayLayout);
        percentText = (TextView)itemView.findViewById(R.id.percentText);
        progressBar = (ProgressBar)itemView.findViewById(R.id.progress);

        // remember the layout defaults
        float dpScale = viewContext.getResources().getDisplayMetrics().density;
        RelativeLayout.LayoutParams imgLeftBtnParam = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
        // Margins are stored divided by screen density, e.g. a 32 px margin at density 2.0 becomes
        // 16. Widths and heights are kept in raw layout units.
        defaultLeftMargin = (int)(imgLeftBtnParam.leftMargin / dpScale);
        defaultImageWidth = imgLeftBtnParam.width;
        defaultImageHeight = imgLeftBtnParam.height;

        LinearLayout.LayoutParams textLeftTitleParam = (LinearLayout.LayoutParams)titleText.getLayoutParams();
        defaultTextLeftMargin = (int)(textLeftTitleParam.leftMargin / dpScale);

        RelativeLayout.LayoutParams imgRightBtnParam = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
        defaultButtonWidth = imgRightBtnParam.width;
        defaultButtonHeight = imgRightBtnParam.height;

        // keep the background color of the layout as the default
        if(listItem != null && listItem.getType() == 1)
        {
            // Only type 1 rows record a background default; a layout background that is not a
            // ColorDrawable leaves it at 0.
            defaultBackgroundColor = 0;
            Drawable drawback = (Drawable) itemView.getBackground();
            if(drawback instanceof ColorDrawable) {
                defaultBackgroundColor = ((ColorDrawable) drawback).getColor();
            }
        }
    }

    @Override
    public void bindListeners() {
        // Each listener reports the position held by this view, with a left or right click event.
        // Nothing is sent while no event listener is attached. The same position is also stored as
        // each button's tag.
        if(viewReady) {
            if(leftButton != null) {
                leftButton.setTag(position);
                leftButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        if(eventListener != null) {
                            eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_LEFT_CLICK, position, null);
                        }
                    }});
            }
            if(rightButton != null) {
                rightButton.setTag(position);
                rightButton.setOnClickListener(new OnClickListener(){
                    @Override
                    public void onClick(View v)
                    {
                        if(eventListener != null) {
                            eventListener.onItemEvent(ListItem.ListItemEvent.EVENT_IMG_RIGHT_CLICK, position, null);
                        }
                    }});
            }
        }
    }

    @Override
    public void updateView() {
        if(viewReady == false){
            return;
        }
        // Only rows of type 1 are drawn by this class; other types leave the views untouched, and
        // the data must be an ItemData or the cast fails.
        if(listItem.getType() != 1){
            return;
        }
        ItemData data = (ItemData)listItem.getData();

        // background: resource first, then color, else the layout default
        if(data.getBackgroundResId() != 0) {
            itemView.setBackgroundResource(data.getBackgroundResId());
        }
        else {
            // Zero counts as unset, so a color value of 0 cannot be chosen through ItemData and
            // the layout default is used instead.
            if (data.getBackgroundColor() != 0) {
                itemView.setBackgroundColor(data.getBackgroundColor());
            }
            else {
                itemView.setBackgroundColor(defaultBackgroundColor);
            }
        }

        // the cover image height decides the height of the item
        if(coverImage != null) {
            RelativeLayout.LayoutParams lpImage2 = (RelativeLayout.LayoutParams) coverImage.getLayoutParams();
            // An imageHeight of zero or less restores the height captured in findViews, so a row
            // does not keep a height from an earlier update.
            if(data.getImageHeight() > 0){
                lpImage2.height = data.getImageHeight();
            }
            else{
                lpImage2.height = defaultCoverHeight;
            }
            coverImage.setLayoutParams(lpImage2);
        }
        // left button: margin and image scale
        if (leftButton != null) {
            RelativeLayout.LayoutParams lpImage1 = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            // A positive leftMargin from the data wins; otherwise the density-divided default is
            // applied as the margin.
            lpImage1.setMargins((data.getLeftMargin() > 0 ? data.getLeftMargin() : defaultLeftMargin),
                    lpImage1.topMargin,
                    lpImage1.rightMargin,
                    lpImage1.bottomMargin);
            leftButton.setLayoutParams(lpImage1);

            lpImage1 = (RelativeLayout.LayoutParams) leftButton.getLayoutParams();
            // Size scales from the layout default each time, not from the current size, so
            // repeated updates do not compound. For example, a 48 by 48 default at scale 1.5 gives
            // 72 by 72, truncated to int.
            lpImage1.width = (int) (defaultImageWidth * data.getImageScale());
            lpImage1.height = (int) (defaultImageHeight * data.getImageScale());
            leftButton.setLayoutParams(lpImage1);

            String filePath = data.getLocalPath();
            Bitmap bitmap = null;

            // First choice is the image at the data's local path. A failed decode leaves bitmap
            // null, and the code moves on to the fallbacks.
            if(filePath != null && DeviceUtils.fileExists(filePath) == true){
                File file = new File(filePath);
                if(file.exists() == true){
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                    if(bitmap != null){
                        leftButton.setImageBitmap(bitmap);
                        leftButton.setVisibility(VISIBLE);
                    }
                }
            }

            if(bitmap == null){
                // no local image, fall back to the thumbnail
                bitmap = data.getThumbnail();
                if(bitmap != null){
                    leftButton.setImageBitmap(bitmap);
                    leftButton.setVisibility(VISIBLE);
                }

                boolean needDownload = false;
                String url = data.getRemoteUrl();
                // The cache file name is the part after the last slash, lowercased, inside the
                // storage folder; e.g. a URL ending in a/b/Cover.PNG maps to folder/cover.png. A
                // URL without a slash is neither looked up nor downloaded.
                if(url != null && url.contains("/")){
                    String temp = url.substring(url.lastIndexOf("/")+1);
                    String lowerFileName = temp.toLowerCase();
                    String cacheFileName = resolveStorageDir(viewContext) + "/" + lowerFileName;
                    // A missing cache file marks the image for download. A thumbnail, if any,
                    // stays shown in the meantime; otherwise the default icon fills in.
                    if(new File(cacheFileName).exists() == false){
                        needDownload = true;
                        if(bitmap == null){
                            // default image
                            leftButton.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.default_image_icon));
                        }
                    }
                    else if(bitmap == null){
                        // read from cache
                        bitmap = BitmapFactory.decodeFile(cacheFileName);
                        // The cache file is read only when there is no thumbnail, so a thumbnail
                        // takes precedence over a cached download.
                        leftButton.setImageBitmap(bitmap);
                        leftButton.setVisibility(VISIBLE);
                    }
                }

                // With no thumbnail and no URL, the default icon is shown. With no thumbnail and a
                // URL that has no slash, no image is set, so the button keeps the bitmap it
                // already had.
                if(bitmap == null && url == null){
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.default_image_icon);
                    leftButton.setImageBitmap(bitmap);
                }

                if(needDownload == true && downloader != null){
                    // The request passes the button's layout size after the scaling above.
                    downloader.request(url, leftButton.getLayoutParams().width, leftButton.getLayoutParams().height);
                }
            }
        }

        if(titleText != null) {
            // The title margin follows the same rule as the left button: a positive data value,
            // otherwise the density-divided default.
            if(data.getLeftMargin() > 0) {
                LinearLayout.LayoutParams lpText2 = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                lpText2.setMargins(data.getLeftMargin(),
                        lpText2.topMargin,
                        lpText2.rightMargin,
                        lpText2.bottomMargin);
                titleText.setLayoutParams(lpText2);
            }
            else{
                LinearLayout.LayoutParams lpText2 = (LinearLayout.LayoutParams) titleText.getLayoutParams();
                lpText2.setMargins(defaultTextLeftMargin,
                        lpText2.topMargin,
                        lpText2.rightMargin,
                        lpText2.bottomMargin);
                titleText.setLayoutParams(lpText2);
            }

            // Text color is applied only when non-null; ItemData starts it as black.
            if(data.getTextColor() != null) {
                titleText.setTextColor(data.getTextColor());
            }
            titleText.setText(data.getText());
        }

        if(subText != null) {
            // Sub text color and size are applied only when set, so a row without them keeps the
            // color and size the view already has.
            if(data.getSubTextVisible() == true) {
                if(data.getSubTextColor() != null) {
                    subText.setTextColor(data.getSubTextColor());
                }
                if(data.getSubTextSize() != 0) {
                    subText.setTextSize(data.getSubTextSize());
                }
                subText.setText(data.getSubText());
                subText.setVisibility(VISIBLE);
            }
            else{
                subText.setVisibility(GONE);
            }
        }

        if(percentText != null) {
            if(data.getProgressVisible()) {
                // The percent is shown as given, with no clamping; ItemData's default of -1 would
                // display as -1%.
                String percentTextString = String.valueOf(data.getProgressPercent()) + "%";
                percentText.setVisibility(VISIBLE);
                percentText.setText(percentTextString);
            }
            else{
                percentText.setText("");
                percentText.setVisibility(GONE);
            }
        }

        if(rightButton != null) {
            RelativeLayout.LayoutParams lpImage3 = (RelativeLayout.LayoutParams) rightButton.getLayoutParams();
            lpImage3.width = (int)(defaultButtonWidth*data.getIconScale());
            lpImage3.height = (int)(defaultButtonHeight*data.getIconScale());
            rightButton.setLayoutParams(lpImage3);

            // A right icon resource shows both the button and the overlay; the overlay is decided
            // again at the end of the method.
            if(data.getImageResId() != 0) {
                rightButton.setImageResource(data.getImageResId());
                rightButton.setVisibility(VISIBLE);
                overlayLayout.setVisibility(VISIBLE);
            }
            else {
                rightButton.setVisibility(GONE);
            }
        }

        // The spinner follows the loading flag; the overlay it sits on is shown here and kept
        // visible by the final check.
        if(progressBar != null){
            if(data.getLoading() == true){
                overlayLayout.setVisibility(VISIBLE);
                progressBar.setVisibility(VISIBLE);
            }
            else{
                progressBar.setVisibility(GONE);
            }
        }

        // This final overlay rule overrides the earlier settings: the overlay is hidden only when
        // the row is not loading, has no right icon and shows no percent.
        if(data.getLoading() == false && data.getImageResId() == 0 && data.getProgressVisible() == false){
            overlayLayout.setVisibility(GONE);
        }
        else{
            overlayLayout.setVisibility(VISIBLE);
        }
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.manual_list_download;
    }
}
