/*
 * Sells or confirms the in-app product "ru.lorvabex.citybus.premium". onCreate builds an IabHelper
 * from the license key, starts its setup, and on success queries the inventory for that SKU. An
 * owned SKU hides the buy row and shows the purchased row; otherwise the price and description are
 * filled in and the buy button is shown. Tapping buy launches the purchase flow, whose result
 * returns through onActivityResult, which gives the helper the first chance to consume it.
 * onDestroy disposes the helper.
 */
package ru.lorvabex.citybus.lib.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.lorvabex.citybus.lib.R;
import ru.lorvabex.citybus.lib.LorvaBexActivity;
import ru.lorvabex.citybus.lib.dialogs.ErrorDialogFragment;
import ru.lorvabex.citybus.lib.inapp.IabHelper;
import ru.lorvabex.citybus.lib.inapp.IabResult;
import ru.lorvabex.citybus.lib.inapp.Inventory;
import ru.lorvabex.citybus.lib.inapp.Purchase;
import ru.lorvabex.citybus.lib.inapp.SkuDetails;

/**
 * Screen for buying the in-app product "ru.lorvabex.citybus.premium" through IabHelper, or for
 * showing that it is already owned.
 */
public class PremiumSettingsActivity extends LorvaBexActivity {
	/**
	 * The request code passed to launchPurchaseFlow; the purchase result comes back to
	 * onActivityResult with it.
	 */
	private final static int CODE_PURCHASE_RESPONSE = 10001;
	
	private static final String TAG_FRAGMENT_ERROR = "TAG_FRAGMENT_ERROR";
	
	private IabHelper m_StoreHelper;

	private View m_RowPurchased;
	private View m_RowBuy;

	private ProgressBar m_ProgressBar;

	private TextView m_Price;
	private TextView m_Description;
	
	private TextView m_ButtonBuy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_premium_settings);

		setupActionBar();

		m_ProgressBar = (ProgressBar) findViewById(R.id.progressBar);
		m_Price = (TextView) findViewById(R.id.textViewPrice);
		m_Description = (TextView) findViewById(R.id.textViewDescription);
		m_RowBuy = (View) findViewById(R.id.relativeLayoutPricePanel);
		m_RowPurchased = findViewById(R.id.textViewPremiumActivated);

		m_ButtonBuy = (TextView) findViewById(R.id.textViewBuy);
		m_ButtonBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stays disabled and the progress bar visible until the purchase
				// listener runs.
				m_ButtonBuy.setEnabled(false);
				m_ProgressBar.setVisibility(ProgressBar.VISIBLE);
				
				m_StoreHelper.launchPurchaseFlow(PremiumSettingsActivity.this, "ru.lorvabex.citybus.premium", CODE_PURCHASE_RESPONSE, new IabHelper.OnIabPurchaseFinishedListener() {
					@Override
					public void onIabPurchaseFinished(IabResult result, Purchase info) {
						// Rows are swapped only on a non-failure result whose purchase SKU matches
						// the product.
						if (result.isFailure() == false && info.getSku().equals("ru.lorvabex.citybus.premium")){
							m_RowBuy.setVisibility(ProgressBar.GONE);
							m_RowPurchased.setVisibility(ProgressBar.VISIBLE);
						}
						
						m_ButtonBuy.setEnabled(true);
						
						m_ProgressBar.setVisibility(ProgressBar.INVISIBLE);
						
						// The settings helper is reset after every purchase outcome, success or
						// failure.
						LorvaBexSettingsHelper.getInstance(PremiumSettingsActivity.this).reset();
					}
				});
			}
		});

		String licenseKey = LorvaBexSettingsHelper.getLicenseKey(this);
		// Without a key, an error dialog is shown and setup stops before the helper is created,
		// leaving m_StoreHelper null.
		if (licenseKey == null) {
			_showError();
			return;
		}

		m_StoreHelper = new IabHelper(this, licenseKey);

		m_StoreHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				
				if (result.isSuccess() == false) {
					_showError();
				} else {
					List<String> skus = new ArrayList<String>();
					skus.add("ru.lorvabex.citybus.premium");
					
					// Passing true asks for SKU details as well, which the price and description
					// below depend on.
					m_StoreHelper.queryInventoryAsync(true, skus, new IabHelper.QueryInventoryFinishedListener() {
						@Override
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							if (inv.hasPurchase("ru.lorvabex.citybus.premium")){
								m_RowBuy.setVisibility(View.GONE);
								m_RowPurchased.setVisibility(View.VISIBLE);
							}
							else {
								SkuDetails details = inv.getSkuDetails("ru.lorvabex.citybus.premium");
								if (details != null){
									m_Price.setText(details.getPrice());
									m_Description.setText(details.getDescription());
								}
								else {
									// With no details for the SKU, the price shows the three-dots
									// text and the description is left unchanged.
									m_Price.setText(R.string.text_three_dots);
								}
								m_ButtonBuy.setVisibility(View.VISIBLE);
							}
							m_ProgressBar.setVisibility(ProgressBar.GONE);
						}
					});
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The null check covers a missing license key and a destroyed helper. A result the helper
		// accepts is consumed and does not reach the base class.
		if (m_StoreHelper != null && m_StoreHelper.handleActivityResult(requestCode, resultCode, data)){
			return;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		if (m_StoreHelper != null) {
			m_StoreHelper.dispose();
		}
		// Clearing the field makes any later onActivityResult skip the disposed helper.
		m_StoreHelper = null;
		super.onDestroy();
	}

	private void _showError() {
		ErrorDialogFragment alert = new ErrorDialogFragment().setMessage(getString(R.string.text_license_key_error));
		alert.show(getSupportFragmentManager(), TAG_FRAGMENT_ERROR);
	}
}
