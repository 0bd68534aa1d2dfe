/*
 * Builds a themed dialog whose content is the dialog_number_input layout. Of the Builder's fields,
 * create() reads only the context: it inflates the layout with the shared dialog theme, sizes it
 * to full width and content height, and sets it as the dialog's content. Values passed to the
 * setters are stored but are not put into any view of the layout.
 */
package com.rd.automat.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.rd.automat.R;

public class NumberDialog extends Dialog
{
	public NumberDialog(Context context, int theme)
	{
		super(context, theme);
	}

	public NumberDialog(Context context)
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

		public Builder setText(int text)
		{
			// Resolves the resource id to a plain String using the builder's context.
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

		public NumberDialog create()
		{
			LayoutInflater inflater = (LayoutInflater) context
			        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			// The two-argument constructor applies R.style.dialog as the window theme.
			NumberDialog dialog = new NumberDialog(context, R.style.dialog);
			View layout = inflater.inflate(R.layout.dialog_number_input, null);
			// Full window width, content height.
			dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			        ViewGroup.LayoutParams.WRAP_CONTENT));

			dialog.setContentView(layout);
			return dialog;
		}
	}
}
