/*
 * Shows the user's shopping cart as held on the server and keeps its rows, totals and freight in
 * step with it. On creation the activity fetches the items and rebuilds one row per product. If
 * the app holds no CEP it then syncs the totals; otherwise it recalculates freight first, and that
 * path syncs the totals. All cart state lives in the application-wide ShoppingCart from
 * ObneraApplication, which every callback reads and writes, while the views only mirror it.
 * Quantity changes and removals go to the server and then reload the whole cart, and checkout is
 * enabled only after a successful sync of a cart with items.
 */
package br.com.obnera.app.activities;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.dialogs.CepDialog;
import br.com.obnera.app.models.Client;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the CEP dialog's listener so the CEP the user picks comes back through onSelectCep
 * and starts a freight calculation.
 */
public class ShoppingCartActivity extends MensBaseActivity implements CepDialog.OnCepSelectedListener {

	private static final String TAG = "ShoppingCartActivity";

	/**
	 * Set at the end of onCreate, before onResume sends the screen view, and used again when a
	 * removal succeeds.
	 */
	private Tracker mTracker;

	/**
	 * Request codes that let onActivityResult tell a returning checkout apart from a returning
	 * login.
	 */
	private static final int REQUEST_CODE_CHECKOUT = 1;
	private static final int REQUEST_CODE_LOGIN = 2;
	private ProgressBar progressBar;
	private LinearLayout emptyMessage;
	private Button emptyMessageButton;
	private LinearLayout content;
	private LinearLayout footerPanel;
	private LinearLayout cartListContainer;
	private TextView shoppingCartSubTotal;
	private TextView shoppingCartTotal;
	private TextView shoppingCartTotalInstallments;
	private Button continueShopping;
	private Button checkoutButton;
	private ProgressDialog progressDialog;
	/**
	 * Brazilian real format shared by every amount label, so 1234.5 is shown with a dot for
	 * thousands and a comma for cents, as 1.234,50 after the currency sign.
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));
	private Button calculateShippingTax;
	private TextView shippingTaxLabel;
	private TextView shippingTaxValue;
	private TextView shippingTaxLeadTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shopping_cart);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		toolbar.setNavigationIcon(new IconicsDrawable(this)
			.icon(GoogleMaterial.Icon.gmd_arrow_back)
			.color(Color.WHITE)
			.sizeRes(R.dimen.toolbar_icon_size));
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// Pega referencia dos elementos de interface
		progressBar = (ProgressBar) findViewById(R.id.progressbar);
		emptyMessage = (LinearLayout)findViewById(R.id.empty_message);
		emptyMessageButton = (Button)findViewById(R.id.button_empty_message);
		emptyMessageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		content = (LinearLayout)findViewById(R.id.content);
		footerPanel = (LinearLayout)findViewById(R.id.footer_panel);
		cartListContainer = (LinearLayout) findViewById(R.id.cart_list_container);
		shoppingCartSubTotal = (TextView) findViewById(R.id.shopping_cart_subtotal);
		shoppingCartTotal = (TextView) findViewById(R.id.shopping_cart_total);
		shoppingCartTotalInstallments = (TextView) findViewById(R.id.shopping_cart_total_installments);
		shippingTaxLabel = (TextView) findViewById(R.id.shopping_cart_shipping_tax_label);
		shippingTaxValue = (TextView) findViewById(R.id.shopping_cart_shipping_tax_value);
		shippingTaxLeadTime = (TextView) findViewById(R.id.shopping_cart_shipping_tax_lead_time);
		calculateShippingTax = (Button) findViewById(R.id.button_calculate_shipping_tax);
		// Inicialmente nao é possível calcular o frete pois nao ha produtos no carrinho
		calculateShippingTax.setEnabled(false);
		// The dialog is seeded with the CEP of the last freight held by the cart, and the chosen
		// value returns through onSelectCep.
		calculateShippingTax.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CepDialog cepDialog = CepDialog.newInstance(ObneraApplication.getShoppingCart().getShippingTaxCep(), ShoppingCartActivity.this);
				cepDialog.show(getSupportFragmentManager(), "CepDialog");
			}
		});
		continueShopping = (Button) findViewById(R.id.continue_shopping);
		continueShopping.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		checkoutButton = (Button) findViewById(R.id.button_checkout);
		// Only loadShoppingCartValues enables this button, after a sync answer that parses and a
		// cart with items.
		checkoutButton.setEnabled(false);
		checkoutButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Client loggedClient = ObneraApplication.getClient();
				// A client who exists but did not authenticate manually is still sent to login; a
				// successful login then opens checkout from onActivityResult.
				if (loggedClient == null || !loggedClient.isManualAuthentication()) {
					Intent intent = new Intent(ShoppingCartActivity.this, LoginActivity.class);
					startActivityForResult(intent, REQUEST_CODE_LOGIN);
				} else {
					Intent intent = new Intent(ShoppingCartActivity.this, CheckoutActivity.class);
					startActivityForResult(intent, REQUEST_CODE_CHECKOUT);
				}
			}
		});

		// Started only after every view field is assigned, because the network callbacks write to
		// those views.
		loadRemoteShoppingCart();

		// Obtain the shared Tracker instance.
		ObneraApplication application = (ObneraApplication) getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// ENVIA A VISUALIZACAO DE TELA PARA O TRACKER
		mTracker.setScreenName(getClass().getSimpleName());
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful checkout closes the cart screen; a cancelled or failed one leaves it open
		// as it was.
		if (requestCode == REQUEST_CODE_CHECKOUT) {
			if (resultCode == RESULT_OK) {
				finish();
			}
		} else if (requestCode == REQUEST_CODE_LOGIN) {
			// Login success goes straight to checkout under the checkout code, so the branch above
			// handles what checkout returns.
			if (resultCode == RESULT_OK) {
				Intent intent = new Intent(this, CheckoutActivity.class);
				startActivityForResult(intent, REQUEST_CODE_CHECKOUT);
			}
		}
	}

	@Override
	public void onSelectCep(String cep) {
		calculateShippingTax(cep);
	}

	/**
	 * Creates the dialog lazily and reuses the one instance, so the isShowing checks elsewhere see
	 * the same dialog that was shown. It cannot be cancelled, which keeps the user from acting
	 * while values update; the message is reset on every call.
	 */
	private ProgressDialog getProgressDialog() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(this);
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Aguarde");
			progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
				}
			});
		}
		progressDialog.setMessage("Atualizando valores...");
		return progressDialog;
	}

	/**
	 * The blocking dialog appears only when the cart has items, but the request is sent either
	 * way. On success the dialog is left open for loadShoppingCartValues to dismiss once the
	 * totals arrive.
	 */
	private void calculateShippingTax(final String cep) {
		if (!ObneraApplication.getShoppingCart().getItems().isEmpty()) {
			progressBar.setVisibility(View.GONE);
			getProgressDialog().show();
		}
		WebService.calculateShippingTax(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					JSONObject content = response.getJSONObject("content");
					// Saved only after the answer has a content object, so a failed answer keeps
					// the previous CEP, and later cart loads recalculate freight with it.
					ObneraApplication.setCep(cep.trim());
					if (content != null) {
						ObneraApplication.getShoppingCart().shippingTaxFromJson(content);
						showShippingTaxInfo();
						// Freight is stored in the cart before this sync, so the synced totals can
						// include it.
						loadShoppingCartValues();
					}
				} catch (JSONException e) {
					e.printStackTrace();
					getProgressDialog().dismiss();
					// The totals are still synced, without the new freight, so the cart shows.
					loadShoppingCartValues();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				getProgressDialog().dismiss();
				// The totals are still synced, without the new freight, so the cart shows.
				loadShoppingCartValues();
			}
		}, cep);
	}

	/**
	 * The freight container is made visible only here, so it stays hidden until a freight answer
	 * has been parsed once.
	 */
	private void showShippingTaxInfo() {
		ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();
		shippingTaxLabel.setText("Frete: " + shoppingCart.getShippingTaxCep());
		shippingTaxValue.setText(currencyFormat.format(shoppingCart.getShippingTaxValue()));
		shippingTaxLeadTime.setText("Prazo de entrega: " + shoppingCart.getShippingTaxLeadTime() + " dias úteis (após aprovação do pagamento)");
		findViewById(R.id.shopping_cart_shipping_tax_container).setVisibility(View.VISIBLE);
	}

	/**
	 * Hides every panel except the progress bar while loading. It runs on creation, after a
	 * removal succeeds and after the server accepts a quantity change.
	 */
	private void loadRemoteShoppingCart() {
		progressBar.setVisibility(View.VISIBLE);
		emptyMessage.setVisibility(View.GONE);
		content.setVisibility(View.GONE);
		footerPanel.setVisibility(View.GONE);
		WebService.getShoppingCartItems(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// Cleared before refilling so items deleted on the server drop out. If parsing
					// fails partway, the cart keeps only the items read before the failure.
					ObneraApplication.getShoppingCart().getItems().clear();
					JSONArray content = response.getJSONArray("content");
					for (int i = 0; i < content.length(); i++) {
						JSONObject item = content.getJSONObject(i);
						Product product = new Product(item.getJSONObject("product"));
						ObneraApplication.getShoppingCart().add(product, item.getInt("quantity"));
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				buildShoppingCartList();
				// With no CEP stored the totals are synced directly; otherwise freight is
				// recalculated first, and its callbacks sync the totals.
				if (ObneraApplication.getCep().isEmpty()) {
					loadShoppingCartValues();
				} else {
					calculateShippingTax(ObneraApplication.getCep());
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// The cart is shown as the app holds it, without totals or checkout; a change of
				// quantity or a later visit loads it again.
				buildShoppingCartList();
				showHeldShoppingCart();
			}
		});
	}

	/**
	 * Shows the list, or the empty message, for the cart the app holds, with no footer: without
	 * synced totals there is no checkout.
	 */
	private void showHeldShoppingCart() {
		boolean empty = ObneraApplication.getShoppingCart().getItems().isEmpty();
		progressBar.setVisibility(View.GONE);
		emptyMessage.setVisibility(empty ? View.VISIBLE : View.GONE);
		content.setVisibility(empty ? View.GONE : View.VISIBLE);
		footerPanel.setVisibility(View.GONE);
	}

	private void loadShoppingCartValues() {
		// Checkout stays disabled until a sync succeeds with a non-empty cart. On an error, or an
		// answer without totals, it stays disabled and the footer with the total is hidden.
		checkoutButton.setEnabled(false);
		WebService.syncShoppingCartValues(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				// Becomes false when the answer has no content object. The rows still show, but
				// the footer and checkout stay off.
				boolean synced = true;
				try {
					ObneraApplication.getShoppingCart().fromJson(response.getJSONObject("content"));
				} catch (JSONException e) {
					e.printStackTrace();
					synced = false;
				}

				// Runs even when the sync failed to parse, so the labels show whatever totals the
				// cart already held.
				buildShoppingCartValues();
				progressBar.setVisibility(View.GONE);
				// An empty cart shows the empty message whatever the sync result, and checkout
				// stays off.
				if (ObneraApplication.getShoppingCart().getItems().isEmpty()) {
					emptyMessage.setVisibility(View.VISIBLE);
					content.setVisibility(View.GONE);
					footerPanel.setVisibility(View.GONE);
					checkoutButton.setEnabled(false);
				} else {
					emptyMessage.setVisibility(View.GONE);
					content.setVisibility(View.VISIBLE);
					footerPanel.setVisibility(synced ? View.VISIBLE : View.GONE);
					checkoutButton.setEnabled(synced);
				}

				// Dismissed only when showing, since only calculateShippingTax shows it, and only
				// for a cart with items.
				if (getProgressDialog().isShowing()) {
					getProgressDialog().dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				showHeldShoppingCart();
				if (getProgressDialog().isShowing()) {
					getProgressDialog().dismiss();
				}
			}
		});
	}

	private void buildShoppingCartValues() {
		ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();
		shoppingCartSubTotal.setText(currencyFormat.format(shoppingCart.getSubTotal()));
		// Freight can be calculated only once a sync answer has arrived and its totals have been
		// built.
		calculateShippingTax.setEnabled(true);
		shoppingCartTotal.setText("TOTAL: " + currencyFormat.format(shoppingCart.getTotal()));
		// The installment line is shown only for two or more installments.
		if (shoppingCart.getInstallmentNum() > 1) {
			shoppingCartTotalInstallments.setVisibility(View.VISIBLE);
			shoppingCartTotalInstallments.setText("OU EM ATÉ " + shoppingCart.getInstallmentNum() + "X DE " + currencyFormat.format(shoppingCart.getInstallmentValue()) + " SEM JUROS");
		} else {
			shoppingCartTotalInstallments.setVisibility(View.GONE);
		}
	}

	/**
	 * Matches rows to cart items by tag, the product id set in buildShoppingCartItem. Rows with no
	 * matching item are removed, existing rows are replaced in place, and new items are appended.
	 * For example, rows tagged 5 and 7 with items 7 and 9 leave row 7 rebuilt at index 0 and row 9
	 * added after it.
	 */
	private void buildShoppingCartList() {
		ConcurrentHashMap<Integer, ShoppingCartItem> items = ObneraApplication.getShoppingCart().getItems();
		// Rows of items no longer in the cart are dropped.
		for (int i = cartListContainer.getChildCount() - 1; i >= 0; i--) {
			if (!items.containsKey(cartListContainer.getChildAt(i).getTag())) cartListContainer.removeViewAt(i);
		}
		Iterator<Map.Entry<Integer, ShoppingCartItem>> iterator = items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, ShoppingCartItem> pair = iterator.next();
			Integer productId = pair.getKey();
			ShoppingCartItem shoppingCartItem = pair.getValue();
			// TAG QUE IDENTIFICA A CELULA NA LISTA
			View existingItem = cartListContainer.findViewWithTag(productId);
			// CRIA A CELULA COM OS VALORES QUE ESTAO EM shoppingCartItem
			View view = buildShoppingCartItem(shoppingCartItem);
			if (existingItem == null) {
				cartListContainer.addView(view);
			} else {
				int i = cartListContainer.indexOfChild(existingItem);
				cartListContainer.removeView(existingItem);
				cartListContainer.addView(view, i);
			}
		}
	}

	private View buildShoppingCartItem(ShoppingCartItem shoppingCartItem) {
		final Product product = shoppingCartItem.getProduct();
		View view = getLayoutInflater().inflate(R.layout.shopping_cart_list_item, cartListContainer, false);
		// Integer product id used by findViewWithTag, both when rebuilding the list and when
		// removing a row.
		view.setTag(product.getId());

		NetworkImageView productPhotoImageView = (NetworkImageView) view.findViewById(R.id.product_photo);
		TextView productNameTextView = (TextView) view.findViewById(R.id.product_name);
		TextView productSizeTextView = (TextView) view.findViewById(R.id.product_size);
		TextView productPriceTextView = (TextView) view.findViewById(R.id.product_price);
		Spinner productQuantitySpinner = (Spinner) view.findViewById(R.id.product_quantity);
		Button removeProductButton = (Button) view.findViewById(R.id.button_remove_product);
		TextView subtotalTextView = (TextView) view.findViewById(R.id.product_subtotal);

		setupProductPhoto(productPhotoImageView, product);
		setupProductName(productNameTextView, product);
		setupProductSize(productSizeTextView, product);
		setupProductPrice(productPriceTextView, product);
		setupProductQuantity(productQuantitySpinner, product, shoppingCartItem.getQuantity(), shoppingCartItem.getMaxAllowedQuantity());
		setupProductSubtotal(subtotalTextView, product, shoppingCartItem.getQuantity());
		setupRemoveProductButton(removeProductButton, product);

		return view;
	}

	/**
	 * Looks up the item when clicked, so the request carries its current quantity. On success the
	 * item and its row are removed at once, the whole cart is reloaded, and a remove event is sent
	 * to analytics.
	 */
	private void setupRemoveProductButton(Button removeProductButton, final Product product) {
		removeProductButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShoppingCartItem shoppingCartItem = ObneraApplication.getShoppingCart().getItems().get(product.getId());
				WebService.deleteItemOnShoppingCart(new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						// Removed locally before the reload so the row disappears without waiting
						// for the new list.
						ObneraApplication.getShoppingCart().getItems().remove(product.getId());
						View view = cartListContainer.findViewWithTag(product.getId());
						cartListContainer.removeView(view);
						loadRemoteShoppingCart();

						// The analytics product uses the id alias, not the cart key, and reports
						// quantity 1 whatever quantity the item had.
						com.google.android.gms.analytics.ecommerce.Product analyticsProduct = new com.google.android.gms.analytics.ecommerce.Product()
								.setId(String.valueOf(product.getIdAlias()))
								.setName(product.getName())
								.setCategory(product.getCategoryName())
								.setBrand(product.getBrand().getName())
								.setPrice(product.getPrice())
								.setQuantity(1);

						// The "remove" product action measures a user
						// removing a product from a shopping cart.
						ProductAction productAction = new ProductAction(ProductAction.ACTION_REMOVE);

						HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder()
								.setCategory("Product")
								.setAction("Click")
								.setLabel("Remove from cart")
								.setProductAction(productAction)
								.addProduct(analyticsProduct);

						// Send the remove product action
						mTracker.send(builder.build());
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}, shoppingCartItem);
			}
		});
	}

	private void setupProductPhoto(NetworkImageView imageView, Product product) {
		// The 370 URL of the featured photo is loaded through the application's shared Volley
		// image loader.
		imageView.setImageUrl(product.getFeaturedPhoto().getUrl370(), ObneraApplication.getInstance().getImageLoader());
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

			}
		});
	}

	private void setupProductName(TextView textView, Product product) {
		textView.setText(product.getName());
	}

	/**
	 * The label defaults to size; when the product has instances and the first one has values, it
	 * becomes that instance's name and first value. Only the label is bolded; for example, "Cor:
	 * Azul" bolds its first 5 characters.
	 */
	private void setupProductSize(TextView textView, Product product) {
		String label = "Tamanho: ";
		String text = label + product.getSize();
		if (product.isHasInstances() && product.getInstances().size() > 0) {
			ProductInstance productInstance = product.getInstances().get(0);
			if (productInstance.getValues().size() > 0) {
				label = productInstance.getName() + ": ";
				text = label + productInstance.getValues().get(0).getValue();
			}
		}
		// The SPANNABLE buffer type makes getText return a Spannable, which the cast on the next
		// line needs.
		textView.setText(text, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) textView.getText();
		spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void setupProductPrice(TextView textView, Product product) {
		textView.setText("Preço unitário: " + currencyFormat.format(product.getPrice()));
	}

	/**
	 * Offers quantities from 1 to maxAllowedQuantity, so position p means quantity p + 1. The
	 * spinner tag keeps the position last confirmed, so a rejected change can be put back.
	 */
	private void setupProductQuantity(final Spinner spinner, final Product product, int quantity, int maxAllowedQuantity) {
		ArrayList<Integer> list = new ArrayList<>();
		for (int i = 1; i <= maxAllowedQuantity; i++) {
			list.add(i);
		}
		ArrayAdapter<Integer> adapter = new ArrayAdapter<>(this, android.R.layout.simple_dropdown_item_1line);
		adapter.addAll(list);
		spinner.setAdapter(adapter);

		// Nao queremos chamar o método onItemSelected quando a página for carregada pela primeira vez.
		// firstTime é um array de um elemento para que seja possível modificar o valor de seu primeiro item dentro
		// de uma closure (funções anônimas). Isso é possível porque o valor em firstTime estará encapsulado dentro
		// do array e não será um valor primitivo.
		final boolean[] firstTime = {true};

		// This selection fires onItemSelected once when the spinner is laid out; firstTime
		// swallows that call so it does not send an update.
		spinner.setSelection(quantity - 1);
		// The tag is not updated on success, because success reloads the cart and rebuilds the row
		// with a new tag.
		spinner.setTag(quantity - 1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> adapterView, View view, final int position, long id) {
				if (!firstTime[0]) {
					ShoppingCartItem shoppingCartItem = ObneraApplication.getShoppingCart().getItems().get(product.getId());
					// The local quantity is set before the request, so the request sends the new
					// value.
					shoppingCartItem.setQuantity(position + 1);
					WebService.updateItemOnShoppingCart(new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							try {
								// Status 1 means the server accepted the change and the cart is
								// reloaded. Any other status, a parse error or a network error
								// restores the previous position.
								if (response.getInt("status") == 1) {
									loadRemoteShoppingCart();
								} else {
									// Restoring a different position fires onItemSelected again
									// with firstTime false, so that quantity is set and sent once
									// more.
									spinner.setSelection((Integer) spinner.getTag());
								}
							} catch (JSONException e) {
								spinner.setSelection((Integer) spinner.getTag());
								e.printStackTrace();
							}
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							spinner.setSelection((Integer) spinner.getTag());
						}
					}, shoppingCartItem);
				}
				firstTime[0] = false;
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {

			}
		});
	}

	/**
	 * Worked out locally from unit price times quantity, not from the synced totals: for example,
	 * 49.9 × 2 = 99.8, shown as 99,80 in reais.
	 */
	private void setupProductSubtotal(TextView textView, Product product, int quantity) {
		double subtotal = product.getPrice() * quantity;
		textView.setText(currencyFormat.format(subtotal));
	}
}
