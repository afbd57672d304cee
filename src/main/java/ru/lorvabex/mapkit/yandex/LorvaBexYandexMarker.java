package ru.lorvabex.mapkit.yandex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.google.android.gms.maps.model.LatLng;

import java.lang.ref.WeakReference;
import java.util.UUID;

import ru.lorvabex.mapkit.LorvaBexMapMarker;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class LorvaBexYandexMarker extends OverlayItem implements LorvaBexMapMarker {

	/**
	 * Random per instance, so markers at the same place still get distinct ids.
	 */
	final private String m_Id = UUID.randomUUID().toString();

	final private WeakReference<LorvaBexYandexMap> m_Map;
	final private Context m_Context;

	public LorvaBexYandexMarker(final Context context, final LorvaBexYandexMap map, final GeoPoint location, final Drawable icon) {

		super(location, icon);

		m_Context = context;
		m_Map = new WeakReference<LorvaBexYandexMap>(map);

		// The icon must be a BitmapDrawable, or this cast fails. The initial offset is half the
		// bitmap height, e.g. 32 for a 64-pixel icon.
		BitmapDrawable bitmapDrawable = (BitmapDrawable) icon;
		setOffsetY(bitmapDrawable.getBitmap().getHeight() / 2);

	}

	public String getId() {
		return m_Id;
	}


	public LorvaBexMapMarker setLocation(LatLng point) {

		setGeoPoint(new GeoPoint(point.latitude, point.longitude));
		_repaint();

		return this;

	}

	public LatLng getLocation() {

		return new LatLng(super.getGeoPoint().getLat(), super.getGeoPoint().getLon());

	}

	public LorvaBexMapMarker setIcon(int resId) {

		// The vertical offset stays as computed for the previous icon.
		super.setDrawable(m_Context.getResources().getDrawable(resId));
		_repaint();

		return this;

	}

	public LorvaBexMapMarker setIcon(Bitmap icon) {

		super.setDrawable(new BitmapDrawable(m_Context.getResources(), icon));
		_repaint();

		return this;

	}

	/**
	 * Sets the ground anchor.
	 * <p/>
	 * Only the vertical anchor is used; it shifts the icon from its centre by that share of its height.
	 */
	public LorvaBexMapMarker setGroundAnchor(float anchorU, float anchorV) {

		// For a 64-pixel bitmap, anchorV 1.0 gives 64 * 0.5 = 32, as the constructor sets, and
		// anchorV 0.5 gives 0. The current drawable must be a BitmapDrawable.
		float offsetY = ((BitmapDrawable) getDrawable()).getBitmap().getHeight() * (anchorV - 0.5f);
		setOffsetY((int) offsetY);

		return this;
	}

	private void _repaint() {

		// Held weakly so a marker does not keep the map alive. Once the map is gone nothing is
		// redrawn; otherwise re-applying the current zoom makes it redraw.
		LorvaBexYandexMap mapView = m_Map.get();

		if (mapView != null) {
			mapView.getMapController().setZoomCurrent(mapView.getMapController().getZoomCurrent());
		}

	}

}
