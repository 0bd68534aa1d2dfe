/*
 * Builds a themed dialog from the dialog_qrcode layout and shows the builder's text in its amount
 * TextView. Callers set the text, through either overload, before calling create(). create()
 * inflates the layout, fills tv_amount, and installs the layout as the dialog's content. The image
 * path and content view kept by the builder are not read by create().
 */
package com.rd.automat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rd.automat.R;

public class QRcodeDialog extends Dialog
{
	public QRcodeDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public QRcodeDialog(Context context)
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
		 * Resolves the resource id to a plain String; the int overload lets callers pass a string
		 * resource instead of a literal.
		 */
		public Builder setText(int text)
		{
			this.text = context.getString(text);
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

		public QRcodeDialog create()
		{
			LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// Uses the shared R.style.dialog theme.
			QRcodeDialog dialog = new QRcodeDialog(context, R.style.dialog);
			View layout = inflater.inflate(R.layout.dialog_qrcode, null);
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			        ViewGroup.LayoutParams.WRAP_CONTENT));
			
			// tv_amount must exist in dialog_qrcode, or findViewById returns null and the next
			// call throws.
			TextView tvAmount = (TextView) layout.findViewById(R.id.tv_amount);
			// If no setText overload was called, text is null at this point.
			tvAmount.setText(text);

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
