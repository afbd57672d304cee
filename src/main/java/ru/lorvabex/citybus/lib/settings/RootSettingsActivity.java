/*
 * Builds the top-level settings screen as one flat list. Header, separator, navigation and link
 * rows are added in display order and handed to the shared adapter. Row Ids decide what a tap
 * does: some open sub-screens, some open web pages, and one opens the update screen. Some
 * subtitles are looked up per city when a row is drawn, not stored in the row. Because of that,
 * onResume redraws the list so a city chosen in a sub-screen shows up when the user comes back.
 * Rows tied to the transport card appear only when the current city reports that feature.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.citybus.lib.CardsListActivity;
import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.UpdateActivity;
import ru.lorvabex.citybus.lib.menu.LorvaBexMenuItem;

public class RootSettingsActivity extends SettingsActivity {

	/**
	 * Row Ids are matched in onItemClick and getSubtitleForItem. Headers share -1, which no
	 * handler checks, so tapping a header does nothing. Each clickable row needs its own distinct
	 * Id.
	 */
	private static final long	MENU_ID_UNKNOWN					= -1;
	private static final long	MENU_ID_LINK_DEVELOPER			= 1;
	private static final long	MENU_ID_LINK_KRASBUS			= 2;
	private static final long	MENU_ID_LINK_MUKGT				= 3;
	private static final long	MENU_ID_ROUTES_SETTINGS			= 4;
	private static final long	MENU_ID_PRIVACY_SETTINGS		= 5;
	private static final long	MENU_ID_GENERAL_SETTINGS		= 6;
	private static final long	MENU_ID_LICENSE_YANDEXMAPS		= 7;
	private static final long	MENU_ID_TCARD_SETTINGS			= 8;
	private static final long	MENU_ID_LICENSE_BACKGROUND		= 9;
	private static final long	MENU_ID_LINK_VK					= 10;
	private static final long	MENU_ID_CITY					= 11;
	private static final long	MENU_ID_PREMIUM_SETTINGS		= 12;
	private static final long	MENU_ID_LINK_CARDPROVIDER		= 13;
	private static final long	MENU_ID_TOOLS_CHECKUPDATES		= 14;
	private static final long	MENU_ID_FEATURES_SETTINGS		= 15;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Items are shown in the order they are added. Type 0 is a header, 1 a one-line row, 2 a
		// two-line row, 3 a separator and 4 a row with a value on the right.
		final List<LorvaBexMenuItem> list = new ArrayList<LorvaBexMenuItem>();
		list.add(new LorvaBexMenuItem(0, RootSettingsActivity.MENU_ID_UNKNOWN, this.getResources().getString(
				R.string.text_settings)));
		// The city name given here is only the initial subtitle. getSubtitleForItem reads it again
		// on every bind.
		list.add(new LorvaBexMenuItem(4, RootSettingsActivity.MENU_ID_CITY, this.getResources().getString(R.string.text_city),
				LorvaBexSettingsHelper.getInstance(this).getCityName()).setDescriptionResource(R.string.help_settings_city));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_GENERAL_SETTINGS, this.getResources().getString(
				R.string.text_settings_general)).setDescriptionResource(R.string.help_settings_general));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_ROUTES_SETTINGS, this
				.getResources().getString(R.string.text_routes)).setDescriptionResource(R.string.help_settings_routes));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_PRIVACY_SETTINGS, this
				.getResources().getString(R.string.text_privacy)).setDescriptionResource(R.string.help_settings_privacy));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_FEATURES_SETTINGS, this
				.getResources().getString(R.string.text_settings_features)).setDescriptionResource(R.string.help_settings_features_menu));

		// The same feature check guards the card-provider link further down. The two conditions
		// must stay in step so both card rows appear or neither does.
		if (LorvaBexSettingsHelper.getInstance(this).cityHasFeature("transport_card"))
			list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_TCARD_SETTINGS, this
					.getResources().getString(R.string.text_settings_transport_cards)).setDescriptionResource(R.string.help_settings_transport_card));

		// A separator ends a group. The adapter gives the row just before it the closing
		// background.
		list.add(new LorvaBexMenuItem(3));

		list.add(new LorvaBexMenuItem(0, RootSettingsActivity.MENU_ID_UNKNOWN, this.getResources().getString(R.string.text_tools)));
		// setShowDisclosure(false) hides the disclosure indicator on this row.
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_TOOLS_CHECKUPDATES, this.getResources().getString(
				R.string.text_check_updates)).setShowDisclosure(false).setDescriptionResource(R.string.help_settings_check_updates));

		list.add(new LorvaBexMenuItem(3));

		// The version name is passed as a format argument to the about header string.
		list.add(new LorvaBexMenuItem(0, RootSettingsActivity.MENU_ID_UNKNOWN, this.getResources().getString(
				R.string.text_about, getAppVersionString(this))));
		list.add(new LorvaBexMenuItem(4, RootSettingsActivity.MENU_ID_LINK_DEVELOPER, this.getResources()
				.getString(R.string.text_developer), this.getResources().getString(R.string.text_lorvabex_copyright)));
		list.add(new LorvaBexMenuItem(2, RootSettingsActivity.MENU_ID_LINK_KRASBUS, this.getResources()
				.getString(R.string.text_app_site), this.getResources().getString(R.string.text_krasbus_info)));
		list.add(new LorvaBexMenuItem(2, RootSettingsActivity.MENU_ID_LINK_VK, this.getResources().getString(
				R.string.text_vk_group), this.getResources().getString(R.string.text_vk_link)));

		list.add(new LorvaBexMenuItem(3));

		list.add(new LorvaBexMenuItem(0, RootSettingsActivity.MENU_ID_UNKNOWN, this.getResources().getString(
				R.string.text_licenses_and_links)));
		// This two-line row starts with a fixed subtitle, but getSubtitleForItem replaces it with
		// the city's location-provider field when the row is drawn.
		list.add(new LorvaBexMenuItem(2, RootSettingsActivity.MENU_ID_LINK_MUKGT, this.getResources()
				.getString(R.string.text_data_provided_by), this.getResources().getString(R.string.text_mku_gortrans)));
		if (LorvaBexSettingsHelper.getInstance(this).cityHasFeature("transport_card"))
			list.add(new LorvaBexMenuItem(2, RootSettingsActivity.MENU_ID_LINK_CARDPROVIDER, this.getResources().getString(
					R.string.text_card_data_provided_by), this.getResources().getString(R.string.text_zao_krasinform)));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_LICENSE_YANDEXMAPS, this.getResources().getString(
				R.string.text_yandex_maps)).setShowDisclosure(false));
		list.add(new LorvaBexMenuItem(1, RootSettingsActivity.MENU_ID_LICENSE_BACKGROUND, this.getResources().getString(
				R.string.text_settings_background)).setShowDisclosure(false));

		// The list is converted to a fixed array. Later changes to the list would not reach the
		// adapter.
		this.m_Adapter = new RootSettingsActivity.LorvaBexSettingsAdapter(this, list.toArray(new LorvaBexMenuItem[0]));
		this.m_List.setAdapter(this.m_Adapter);
	}

	/**
	 * Redrawing on return makes the adapter call getSubtitleForItem again, so the city and link
	 * subtitles pick up any city change made in a sub-screen.
	 */
	@Override
	protected void onResume() {
		super.onResume();

		this.m_Adapter.notifyDataSetChanged();
	}

	/**
	 * For city-dependent rows, the subtitle comes from the settings helper at bind time. For
	 * example, the site row shows the current city's CITY_WEBSITE field. Every other row falls
	 * back to the subtitle stored in the item.
	 */
	@Override
	protected String getSubtitleForItem(final LorvaBexMenuItem item) {
		if (item.Id == RootSettingsActivity.MENU_ID_CITY)
			return LorvaBexSettingsHelper.getInstance(this).getCityName();

		if (item.Id == RootSettingsActivity.MENU_ID_LINK_KRASBUS)
			return LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_WEBSITE");

		if (item.Id == RootSettingsActivity.MENU_ID_LINK_VK)
			return LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_SOCIAL");

		if (item.Id == RootSettingsActivity.MENU_ID_LINK_MUKGT)
			return LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_LOCATION_PROVIDER");

		if (item.Id == RootSettingsActivity.MENU_ID_LINK_CARDPROVIDER)
			return LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_CARD_PROVIDER");

		return super.getSubtitleForItem(item);
	}

	/**
	 * Dispatches on the row Id that the adapter supplies. Web links open in an ACTION_VIEW
	 * activity. Sub-screens open through startActivityWithAnimation. An Id that matches no branch,
	 * such as a header's -1, is ignored.
	 */
	@Override
	public void onItemClick(final AdapterView<?> parent, final View item, final int position, final long id) {
		if (id == RootSettingsActivity.MENU_ID_LINK_DEVELOPER)
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example")));
		else if (id == RootSettingsActivity.MENU_ID_LINK_KRASBUS)
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LorvaBexSettingsHelper.getInstance(this).getCityField(
					"CITY_WEBSITE"))));
		else if (id == RootSettingsActivity.MENU_ID_TCARD_SETTINGS)
			this.startActivityWithAnimation(new Intent(this, CardsListActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_ROUTES_SETTINGS)
			this.startActivityWithAnimation(new Intent(this, RoutesSettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_PRIVACY_SETTINGS)
			this.startActivityWithAnimation(new Intent(this, PrivacySettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_FEATURES_SETTINGS)
			this.startActivityWithAnimation(new Intent(this, FeaturesSettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_GENERAL_SETTINGS)
			this.startActivityWithAnimation(new Intent(this, GeneralSettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_LICENSE_YANDEXMAPS)
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://legal.yandex.ru/maps_termsofuse/?lang=ru")));
		else if (id == RootSettingsActivity.MENU_ID_LICENSE_BACKGROUND)
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://vendor.example/app/licenses.txt")));
		else if (id == RootSettingsActivity.MENU_ID_LINK_VK)
			this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(LorvaBexSettingsHelper.getInstance(this).getCityField(
					"CITY_SOCIAL"))));
		else if (id == RootSettingsActivity.MENU_ID_CITY)
			this.startActivityWithAnimation(new Intent(this, CitiesSettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_PREMIUM_SETTINGS && !this.isKrasBus())
			this.startActivityWithAnimation(new Intent(this, PremiumSettingsActivity.class));
		else if (id == RootSettingsActivity.MENU_ID_TOOLS_CHECKUPDATES) {
			// The update screen starts with the plain startActivity, without the animated
			// transition used for the settings sub-screens.
			final Intent intent = new Intent(this, UpdateActivity.class);
			this.startActivity(intent);
		}
		else if (id == RootSettingsActivity.MENU_ID_LINK_MUKGT) {
			// The link is opened only when the field is non-null and non-empty. A city with no
			// provider link leaves the tap with no effect.
			final String websiteLink = LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_LOCATION_PROVIDER_LINK");
			if (websiteLink != null && websiteLink.length() > 0)
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteLink)));
		}
		else if (id == RootSettingsActivity.MENU_ID_LINK_CARDPROVIDER) {
			// Same guard as the location-provider row, applied to the city's card-provider link.
			final String websiteLink = LorvaBexSettingsHelper.getInstance(this).getCityField("CITY_CARD_PROVIDER_LINK");
			if (websiteLink != null && websiteLink.length() > 0)
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(websiteLink)));
		}
	}

	/**
	 * Reads this app's own versionName from the package manager.
	 */
	private static String getAppVersionString(final Context context) {
		try {
			final PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

			return pi.versionName;
		}
		catch (final PackageManager.NameNotFoundException nnfe) {
			// A failed lookup of the app's own package is turned into an unchecked exception, so
			// creating the screen stops here.
			throw new RuntimeException("Could not get package name: " + nnfe);
		}
	}
}
