package com.lorvavo.kdt.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.PopupWindow;

import com.lorvavo.kdt.R;
import com.lorvavo.kdt.courier.City;
import com.lorvavo.kdt.courier.DataManager;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Shows a bottom popup with a province wheel and a city wheel, filled from the DataManager
 * singleton. Each time a province is settled, updateCities puts that province's cities in the city
 * wheel and selects the first one, and the city listener then follows later turns of the city
 * wheel. The chosen items are held in province and city for the getters. isOkClicked tells whether
 * the popup is being closed by the OK button.
 */
public class ProvincePickerWindow extends PopupWindow {

	private WheelView provinceView, cityView;
	private boolean scrolling = false;
	private List<City> provinceData,cityData;
	private View decorView;
	private City province,city;
	private boolean isOkClicked;

	public ProvincePickerWindow(View decorView) {
		super(decorView.getContext());
		this.decorView = decorView;
		this.provinceData = DataManager.getInstance().getProvince();
		final Context context = decorView.getContext();
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.province_picker, null);
		provinceView = (WheelView) contentView.findViewById(R.id.province);
		provinceView.setVisibleItems(8);
		cityView = (WheelView) contentView.findViewById(R.id.city);
		cityView.setVisibleItems(8);


		ArrayWheelAdapter<City> adapter = new ArrayWheelAdapter<City>(context, provinceData.toArray(new City[]{}));
		adapter.setTextSize(18);
		provinceView.setViewAdapter(adapter);
		provinceView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// This is skipped during a drag, and onScrollingFinished reloads the cities once
				// for the final province.
				if (!scrolling) {
					updateCities(cityView, newValue);
				}
			}
		});
		provinceView.addScrollingListener(new OnWheelScrollListener() {

			@Override
			public void onScrollingStarted(WheelView wheel) {
				scrolling = true;
			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				scrolling = false;
				updateCities(cityView, provinceView.getCurrentItem());
			}
		});
		provinceView.setCurrentItem(0);
		// Fills the city wheel and sets province and city for the first province, so the getters
		// have values before any wheel is turned.
		updateCities(cityView, 0);
		cityView.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				city = cityData.get(newValue); 
			}
		});
		
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		contentView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// dismiss() clears this again after super.dismiss() returns, so it reads true only
				// during that call.
				isOkClicked = true;
				dismiss();
			}
		});
		setOutsideTouchable(true);
		setContentView(contentView);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isOkClicked = false;
	}

	public boolean isOkClicked() {
		return isOkClicked;
	}

	private void updateCities(WheelView cityView, int current) {
		province = provinceData.get(current);
		List<City> cityData=DataManager.getInstance().getCityByPid(province.id);
		
		ArrayWheelAdapter<City> adapter = new ArrayWheelAdapter<City>(cityView.getContext(), cityData.toArray(new City[cityData.size()]));
		adapter.setTextSize(18);
		cityView.setViewAdapter(adapter);
		cityView.requestLayout();
		// The field is replaced before setCurrentItem, so a change event from the city wheel reads
		// the new list.
		this.cityData=cityData;
		cityView.setCurrentItem(0);
		// Set here rather than left to the change listener, so city matches the new list even if
		// the wheel fires no event; the province needs at least one city or get(0) throws.
		city=cityData.get(0);
	}
	public City getProvince() {
		return province;
	}
	public City getCity() {
		return city;
	}
	public void show(){
		showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Callback carrying the chosen province and city names with their ids.
	 */
	public interface OnProvinceSelectedListener{
		public void onProvinceSelectedListener(String province, int provinceId, String city, int cityId);
	}
}
