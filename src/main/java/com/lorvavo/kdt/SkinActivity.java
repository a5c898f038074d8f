/*
 * Shows a grid of solid color swatches, one cell for each entry in ColorAdapter's fixed color
 * array. Nothing in this class responds when a swatch is chosen.
 */
package com.lorvavo.kdt;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.lorvavo.xdcommonapp.XDBaseActivity;

public class SkinActivity extends XDBaseActivity {

	GridView grid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_skin);
		grid = (GridView)findViewById(R.id.grid);
		grid.setAdapter(new ColorAdapter());
	}
	
	class ColorAdapter extends BaseAdapter{

		/**
		 * ARGB values, and the grid has exactly one cell for each entry.
		 */
		int[] color = new int[]{0xff55ccff,0xff888888,0xff00ff00};
		@Override
		public int getCount() {
			return color.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView img;
			if(convertView == null){
				// Recycled cells are cast back to ImageView, so every new cell must be created as
				// one; each cell is at least 150 by 150 pixels.
				img = new ImageView(getBaseContext());
			}else{
				img = (ImageView)convertView;
			}
			ColorDrawable drawable = new ColorDrawable(color[position]);
			img.setMinimumWidth(150);
			img.setMinimumHeight(150);
			img.setImageDrawable(drawable);
			return img;
		}
		
	}
}
