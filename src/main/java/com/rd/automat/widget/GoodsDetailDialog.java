/*
 * Builds a themed dialog that shows a block of text next to an image fetched by path or URI.
 * Callers chain the Builder setters and then call create(). create() inflates the goods-detail
 * layout, puts the stored text into its MixtureTextView, and passes the image path to the shared
 * ImageLoader singleton to display into the layout's ImageView. It then installs that layout as
 * the dialog's content. Nothing is shown until the caller calls show() on the returned dialog.
 */
package com.rd.automat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rd.automat.R;
import com.rd.automat.utils.Utils;

public class GoodsDetailDialog extends Dialog
{

    private MixtureTextView mTextView;
    private ImageView imageview;

    public GoodsDetailDialog(Context context, int theme)
    {
        super(context, theme);
    }

    public GoodsDetailDialog(Context context)
    {
        super(context);
    }

    /**
     * Helper class for creating a custom dialog
     */
    public static class Builder
    {

        private Context context;

        private String text;

        private String imagePath;

        private View contentView;

        public Builder(Context context)
        {
            this.context = context;
        }

        /**
         * Resolves a string resource id through getText and toString, so any styling spans in the
         * resource are dropped and only plain characters are stored.
         */
        public Builder setText(int text)
        {
            this.text = context.getText(text).toString();
            return this;
        }

        public Builder setText(String text)
        {
            this.text = text;
            return this;
        }

        public Builder setImage(String path)
        {
            this.imagePath = path;
            return this;
        }

        public Builder setContentView(View v)
        {
            this.contentView = v;
            return this;
        }

        public GoodsDetailDialog create()
        {
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            // R.style.dialog is the theme given to the Dialog(Context, int) constructor; the other
            // dialog builders in this package use the same theme.
            GoodsDetailDialog dialog = new GoodsDetailDialog(context, R.style.dialog);
            View layout = inflater.inflate(R.layout.dialog_goodsdetail, null);

            // The inflated layout fills the dialog window's width and sizes its height to its
            // content.
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            MixtureTextView mTextView = (MixtureTextView) layout.findViewById(R.id.id_mixtureTextview);
            // text is still null here if neither setText overload was called before create().
            mTextView.setText(text);
            
            ImageView imageview = (ImageView) layout.findViewById(R.id.id_imageview);
            // The image is fetched and shown by ImageLoader using the shared options from Utils,
            // so it may appear after the dialog is already visible; imagePath is null if setImage
            // was never called.
            ImageLoader.getInstance().displayImage(imagePath, imageview, Utils.displayItemOptions);
            
            
            dialog.setContentView(layout);
            return dialog;
        }
    }

}
