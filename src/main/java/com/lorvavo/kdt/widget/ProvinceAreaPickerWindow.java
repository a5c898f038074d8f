/*
 * Shows a bottom popup with three linked wheels for province, city and area, filled from the
 * DataManager singleton. Turning the province wheel reloads the city list through updateCity,
 * which then reloads the area list through updateArea, so each wheel lists the children of the
 * item chosen above it. The chosen items are kept in province, city and area for the getters and
 * toDisplayString. isOkClicked tells whether the popup is being closed by the OK button.
 */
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
import com.lorvavo.log.LogUtil;

import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class ProvinceAreaPickerWindow extends PopupWindow {

	private WheelView provinceView, cityView,areaView;
	/**
	 * Set while the province or city wheel is being dragged, so change events during the drag are
	 * ignored and the list below is rebuilt once when the drag ends.
	 */
	private boolean scrolling = false,cityScroll=false;
	private List<City> provinceData,cityData,areaData;
	private View decorView;
	private City province,city,area;
	private boolean isOkClicked;

	public ProvinceAreaPickerWindow(View decorView) {
		super(decorView.getContext());
		this.decorView = decorView;
		this.provinceData = DataManager.getInstance().getProvince();
		Context context = decorView.getContext();
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.province_area_picker, null);
		provinceView = (WheelView) contentView.findViewById(R.id.province);
		provinceView.setVisibleItems(8);
		cityView = (WheelView) contentView.findViewById(R.id.city);
		cityView.setVisibleItems(8);
		areaView = (WheelView) contentView.findViewById(R.id.area);
		areaView.setVisibleItems(8);

		ArrayWheelAdapter<City> adapter = new ArrayWheelAdapter<City>(context, provinceData.toArray(new City[]{}));
		adapter.setTextSize(18);
		provinceView.setViewAdapter(adapter);
		updateCity();
		updateArea();

		provinceView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!scrolling) {
					updateCity();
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
				updateCity();
			}
		});
		provinceView.setCurrentItem(0);
		cityView.addChangingListener(new OnWheelChangedListener() {
			
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				if (!cityScroll) {
					updateArea();
				}
			}
		});
		cityView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
				cityScroll=true;
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
				cityScroll=false;
				updateArea();
			}
		});
		areaView.addChangingListener(new OnWheelChangedListener() {
			@Override
			public void onChanged(WheelView wheel, int oldValue, int newValue) {
				// The area is taken from the list the area wheel shows now; updateArea replaces
				// that list together with the adapter.
				area = areaData.get(newValue); 
			}
		});
		areaView.addScrollingListener(new OnWheelScrollListener() {
			
			@Override
			public void onScrollingStarted(WheelView wheel) {
			}
			
			@Override
			public void onScrollingFinished(WheelView wheel) {
			}
		});
		
		setWidth(LayoutParams.MATCH_PARENT);
		setHeight(LayoutParams.WRAP_CONTENT);
		LogUtil.e("w:"+decorView.getWidth()+"h:"+decorView.getHeight());
		contentView.findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The flag is set before dismiss(), which clears it again once super.dismiss()
				// returns, so it reads true only for code that runs during that call.
				isOkClicked = true;
				dismiss();
			}
		});
		setOutsideTouchable(true);
		setContentView(contentView);
		setFocusable(true);
		// PopupWindow treats -1 as its default show and hide animation.
		setAnimationStyle(-1);
	}

	@Override
	public void dismiss() {
		super.dismiss();
		isOkClicked = false;
	}
	public City getProvince() {
		return province;
	}
	public City getCity() {
		return city;
	}
	public City getArea() {
		return area;
	}
	
	public boolean isOkClicked() {
		return isOkClicked;
	}
	/**
	 * Anchored to the bottom of the window that holds decorView, at full width per setWidth.
	 */
	public void show(){
		showAtLocation(decorView, Gravity.BOTTOM, 0, 0);
	}

	/**
	 * Needs at least one city per province: with 5 cities the middle index 5/2 = 2 is selected,
	 * but an empty list makes the get(0) in updateArea throw IndexOutOfBoundsException.
	 */
	private void updateCity() {
		province = provinceData.get(provinceView.getCurrentItem());
		cityData = DataManager.getInstance().getCityByPid(province.id);
		
		ArrayWheelAdapter<City> adapter = new ArrayWheelAdapter<City>(decorView.getContext(), cityData.toArray(new City[cityData.size()]));
		adapter.setTextSize(18);
		cityView.setViewAdapter(adapter);
		cityView.setCurrentItem(cityData.size()/2);
		cityView.requestLayout();
		// The wheel reports no change when the new province's middle index equals the old one,
		// so the areas are reloaded here too.
		updateArea();
	}
	
	private void updateArea() {
		city = cityData.get(cityView.getCurrentItem());
		areaData = DataManager.getInstance().getAreaByCid(city.id);
		
		ArrayWheelAdapter<City> adapter = new ArrayWheelAdapter<City>(decorView.getContext(), areaData.toArray(new City[areaData.size()]));
		adapter.setTextSize(18);
		areaView.setViewAdapter(adapter);
		// With 4 areas this selects index 4/2 = 2, the third entry.
		areaView.setCurrentItem(areaData.size()/2);
		areaView.requestLayout();
		// 防止areaView发生变化的问题没处理，而直接获取数据
		area=areaData.get(areaData.size()/2);
	}
	
	/**
	 * Needs province, city and area all set, which the constructor's updateCity call does before
	 * the popup can be shown.
	 */
	public String toDisplayString(){
		return province.name + "/" + city.name + "/" + area.name;
	}
}
