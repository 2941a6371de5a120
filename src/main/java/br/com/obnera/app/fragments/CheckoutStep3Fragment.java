/*
 * Shows the final review step of checkout and submits the order. When the view is created, the
 * cart is fetched from the server and rebuilt into the app-wide shopping cart. The item rows are
 * drawn from that cart, and then the totals are requested using the shared checkoutInfo. Adding or
 * removing a coupon changes checkoutInfo and asks for the totals again. The checkout button posts
 * checkoutInfo, then shows the approved or refused screen and logs purchase and checkout
 * analytics. All of these paths share a single progress dialog and the last total the server
 * returned.
 */
package br.com.obnera.app.fragments;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.text.Spannable;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import br.com.obnera.app.ObneraApplication;
import br.com.obnera.app.R;
import br.com.obnera.app.dialogs.CouponDialog;
import br.com.obnera.app.models.CheckoutInfo;
import br.com.obnera.app.models.Product;
import br.com.obnera.app.models.ProductInstance;
import br.com.obnera.app.models.ShoppingCart;
import br.com.obnera.app.models.ShoppingCartItem;
import br.com.obnera.app.network.WebService;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.NetworkImageView;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.analytics.ecommerce.ProductAction;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Final checkout step: shows the server's cart and totals, lets the user add or remove a coupon,
 * and submits the order. checkoutInfo is the object held by ObneraApplication, so coupon
 * changes made here are what the checkout and values requests send.
 */
public class CheckoutStep3Fragment extends Fragment implements CouponDialog.OnCouponSelectedListener {

	private static final String TAG = "CheckoutStep3Fragment";

	/**
	 * Bundle key under which the application's checkoutInfo is saved, and read back after
	 * recreation.
	 */
	private static final String STATE_KEY_CHECKOUT_INFO = "STATE_KEY_CHECKOUT_INFO";

	/**
	 * Formats every amount on this screen as Brazilian reais, for example 1234.5 as "R$ 1.234,50".
	 */
	private NumberFormat currencyFormat = NumberFormat.getCurrencyInstance(new Locale("pt", "BR"));

	private ProgressBar progressBar;

	private LinearLayout cartListContainer;

	private TextView subtotalTextView;

	private TextView shippingTextView;

	private TextView shippingTimeTextView;

	private RelativeLayout discountContainer;

	private TextView discountTextView;

	private TextView discountReasonTextView;

	private TextView totalTextView;

	private RelativeLayout addCouponContainer;

	private RelativeLayout removeCouponContainer;

	private TextView installmentInfo;

	private Button addCouponButton;

	private Button removeCouponButton;

	private LinearLayout summary;

	private Button checkoutButton;

	/**
	 * One dialog is created lazily and shared by the coupon refresh and the order submit. Only its
	 * message changes between the two uses.
	 */
	private ProgressDialog progressDialog;

	/**
	 * Reference to the application's CheckoutInfo, taken in onCreateView. The coupon is changed on
	 * it, and it is passed to both the values request and the checkout request.
	 */
	private CheckoutInfo checkoutInfo;

	/**
	 * Total returned by the last successful values response. It feeds the installment text and the
	 * purchase event's value.
	 */
	private double shoppingCartTotal;

	/**
	 * Analytics tracker taken from the application in onCreate. It is used for screen views and
	 * the checkout-step hit.
	 */
	private Tracker mTracker;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// After recreation, the saved CheckoutInfo replaces the application's copy, so the coupon
		// and other choices made before survive.
		if (null != savedInstanceState) {
			CheckoutInfo checkoutInfo = (CheckoutInfo) savedInstanceState.getSerializable(STATE_KEY_CHECKOUT_INFO);
			if (null != checkoutInfo) {
				ObneraApplication.setCheckoutInfo(checkoutInfo);
			}
		}
		// Read only after the possible restore, so this field and the application hold the same
		// object.
		checkoutInfo = ObneraApplication.getCheckoutInfo();
		this.initActivityStepTitle();
		View view = inflater.inflate(R.layout.fragment_checkout_step_3, container, false);
		this.initViews(view);
		// Starts the chain: cart request, then item rows, then the values request. The summary
		// stays hidden until values arrive.
		this.loadRemoteShoppingCart();
		return view;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// onCreate runs before onCreateView, so mTracker is set before any network callback can
		// use it.
		ObneraApplication application = (ObneraApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Logs the "added payment info" app event with success = 1 each time this view is created.
		Bundle parameters = new Bundle();
		parameters.putInt(AppEventsConstants.EVENT_PARAM_SUCCESS, 1);
		AppEventsLogger.newLogger(getActivity()).logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, parameters);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Set screen name.
		mTracker.setScreenName(getClass().getSimpleName());
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the application's current CheckoutInfo, which includes any coupon set here.
		outState.putSerializable(STATE_KEY_CHECKOUT_INFO, ObneraApplication.getCheckoutInfo());
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A coupon or checkout request may still be running; its dialog goes with the screen.
		if (null != progressDialog) {
			progressDialog.dismiss();
		}
		// The step header lives in the activity, so it is set back to the step 2 text once this
		// screen is destroyed.
		String step = "Passo 2 de 3:";
		String fullText = step + " Forma de pagamento";
		TextView stepTextView = (TextView) getActivity().findViewById(R.id.stepText);
		stepTextView.setText(fullText, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) stepTextView.getText();
		// Bolds only the step label: "Passo 2 de 3:" is 13 characters, so characters 0 to 12 are
		// bold.
		spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, step.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Writes the step 3 header into the activity's stepText view, with the same bold-label span as
	 * onDestroy.
	 */
	private void initActivityStepTitle() {
		String step = "Passo 3 de 3:";
		String fullText = step + " Revisão do pedido";
		TextView stepTextView = (TextView) getActivity().findViewById(R.id.stepText);
		stepTextView.setText(fullText, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) stepTextView.getText();
		spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, step.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	/**
	 * Finds the summary views and wires the three buttons: add coupon, remove coupon and checkout.
	 */
	private void initViews(View view) {
		progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
		cartListContainer = (LinearLayout) view.findViewById(R.id.cart_list_container);
		subtotalTextView = (TextView) view.findViewById(R.id.subtotal_value);
		shippingTextView = (TextView) view.findViewById(R.id.shipping_value);
		shippingTimeTextView = (TextView) view.findViewById(R.id.shipping_time);
		discountContainer = (RelativeLayout) view.findViewById(R.id.discount_container);
		discountTextView = (TextView) view.findViewById(R.id.discount_value);
		discountReasonTextView = (TextView) view.findViewById(R.id.discount_reason);
		totalTextView = (TextView) view.findViewById(R.id.total_value);
		addCouponContainer = (RelativeLayout) view.findViewById(R.id.add_coupon_container);
		removeCouponContainer = (RelativeLayout) view.findViewById(R.id.remove_coupon_container);
		installmentInfo = (TextView) view.findViewById(R.id.installment_info);
		addCouponButton = (Button) view.findViewById(R.id.add_coupon_button);
		addCouponButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog gets this fragment as its listener, so a chosen code arrives in
				// onSelectCoupon.
				CouponDialog couponDialog = CouponDialog.newInstance(CheckoutStep3Fragment.this);
				couponDialog.show(getFragmentManager(), "couponDialog");
			}
		});
		removeCouponButton = (Button) view.findViewById(R.id.remove_coupon_button);
		removeCouponButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// An empty coupon on checkoutInfo means no coupon. The values are then fetched
				// again without it.
				checkoutInfo.setCoupon("");
				getCouponProgressDialog().show();
				loadShoppingCartValues();
			}
		});
		summary = (LinearLayout) view.findViewById(R.id.summary);
		checkoutButton = (Button) view.findViewById(R.id.checkout_button);
		checkoutButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View button) {
				// Disabled to block repeated submits. It is enabled again when the payment is
				// refused or the request fails on the network. After success or a parse error it
				// stays disabled.
				button.setEnabled(false);
				getCheckoutProgressDialog().show();
				// Sends the order with the current checkoutInfo. The callbacks run on the main
				// thread, so they can touch views.
				WebService.checkout(
						new Response.Listener<JSONObject>() {
							@Override
							public void onResponse(JSONObject response) {
								// Left (rotated or closed) meanwhile: no fragment manager to show
								// the result with.
								if (null == getActivity()) {
									return;
								}
								try {
									// Expects content.paymentStatus. On approval it also expects
									// content.order and content.paymentMethod. Any missing key
									// goes to the JSONException branch.
									JSONObject content = response.getJSONObject("content");
									boolean paymentStatus = content.getBoolean("paymentStatus");
									getCheckoutProgressDialog().dismiss();
									if (paymentStatus) {
										FragmentManager fm = getFragmentManager();
										//      clear back stack (to avoid coming back to previous views)
										for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
											fm.popBackStack();
										}
										JSONObject order = content.getJSONObject("order");
										// The card method string leads to the card approved
										// screen, with the order number and shipping time. Any
										// other method leads to the boleto screen, with its URL.
										if (content.getString("paymentMethod").compareTo("cartao_adyen") == 0) {
											CheckoutCardApprovedFragment checkoutCardApprovedFragment = CheckoutCardApprovedFragment.newInstance(order.getString("number"), order.getString("shippingTime"));
											// create a FragmentTransaction to begin the transaction and add the Fragment
											FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
											fragmentTransaction.setCustomAnimations(
													R.anim.slide_enter, R.anim.slide_exit,
													R.anim.pop_slide_enter, R.anim.pop_slide_exit);
											fragmentTransaction.add(R.id.fragments_container, checkoutCardApprovedFragment);
											fragmentTransaction.commit();
										} else {
											CheckoutBoletoApprovedFragment checkoutBoletoApprovedFragment = CheckoutBoletoApprovedFragment.newInstance(order.getString("number"), order.getString("boletoUrl"));
											// create a FragmentTransaction to begin the transaction and add the Fragment
											FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
											fragmentTransaction.setCustomAnimations(
													R.anim.slide_enter, R.anim.slide_exit,
													R.anim.pop_slide_enter, R.anim.pop_slide_exit);
											fragmentTransaction.add(R.id.fragments_container, checkoutBoletoApprovedFragment);
											fragmentTransaction.commit();
										}

										// The item count is the sum of quantities, not of
										// products. For example, 2 of product 12 plus 1 of product
										// 40 gives 3.
										int totalItemsQuantity = 0;
										ConcurrentHashMap<Integer, ShoppingCartItem> items = ObneraApplication.getShoppingCart().getItems();
										for (Map.Entry<Integer, ShoppingCartItem> pair : items.entrySet()) {
											ShoppingCartItem shoppingCartItem = pair.getValue();
											totalItemsQuantity += shoppingCartItem.getQuantity();
										}
										Bundle parameters = new Bundle();
										parameters.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, "BRL");
										parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "product");
										// The content id is the key set as text, for example "[12,
										// 40]".
										parameters.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, Arrays.toString(items.keySet().toArray()));
										parameters.putInt(AppEventsConstants.EVENT_PARAM_NUM_ITEMS, totalItemsQuantity);
										AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
										// The value logged is the total from the last values
										// response, not one recomputed here.
										logger.logEvent(AppEventsConstants.EVENT_NAME_PURCHASED, shoppingCartTotal, parameters);
									} else {
										CheckoutCardReprovedFragment checkoutCardReprovedFragment = CheckoutCardReprovedFragment.newInstance();
										// create a FragmentTransaction to begin the transaction and add the Fragment
										FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
										fragmentTransaction.setCustomAnimations(
												R.anim.slide_enter, R.anim.slide_exit,
												R.anim.pop_slide_enter, R.anim.pop_slide_exit);
										// Only the refused screen is put on the back stack, so
										// Back returns to this review with the button enabled
										// again.
										fragmentTransaction.addToBackStack(null);
										fragmentTransaction.add(R.id.fragments_container, checkoutCardReprovedFragment);
										fragmentTransaction.commit();

										// re-enable checkout button
										button.setEnabled(true);
									}
								} catch (JSONException e) {
									// A response that cannot be read still closes the dialog. It
									// also empties and saves the local cart and drops the coupon.
									e.printStackTrace();
									getCheckoutProgressDialog().dismiss(); // dismiss progress dialog
									// clear shopping cart
									ObneraApplication.getShoppingCart().getItems().clear();
									ObneraApplication.getShoppingCart().save();
									checkoutInfo.setCoupon("");
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								error.printStackTrace();
								getCheckoutProgressDialog().dismiss(); // dismiss progress dialog
								// No order was placed: the cart and coupon stay, and the order can
								// be sent again.
								button.setEnabled(true);
							}
						},
						checkoutInfo
				);
			}
		});
	}

	@Override
	public void onSelectCoupon(String coupon) {
		checkoutInfo.setCoupon(coupon);
		getCouponProgressDialog().show();
		loadShoppingCartValues();
	}

	/**
	 * Creates the dialog on first use. Every call sets the message back to "Atualizando
	 * valores...", even when the caller only checks isShowing.
	 */
	private ProgressDialog getCouponProgressDialog() {
		if (null == progressDialog) {
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setIndeterminate(true);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			// Cannot be cancelled. It closes only when a response or error callback, or onDestroy,
			// dismisses it.
			progressDialog.setCancelable(false);
			progressDialog.setTitle("Aguarde");
			progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(DialogInterface dialogInterface) {
					// Colors the negative button when the dialog is shown.
					progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
				}
			});
		}
		// Resetting the message here is why getCheckoutProgressDialog must set its own text after
		// this call.
		progressDialog.setMessage("Atualizando valores...");
		return progressDialog;
	}

	/**
	 * Reuses the shared dialog. It first calls the coupon getter, which creates the dialog if
	 * needed, then overwrites the message with the order text.
	 */
	private ProgressDialog getCheckoutProgressDialog() {
		this.getCouponProgressDialog().setMessage("Processando o pedido...");
		return progressDialog;
	}

	/**
	 * Fetches the server's cart and replaces the local items with it, so the rows and totals match
	 * what the checkout will charge.
	 */
	private void loadRemoteShoppingCart() {
		WebService.getShoppingCartItems(
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						if (null == getActivity()) {
							return;
						}
						try {
							// clear shopping cart
							ObneraApplication.getShoppingCart().getItems().clear();
							// build shopping cart using remote data
							JSONArray content = response.getJSONArray("content");
							for (int i = 0; i < content.length(); i++) {
								JSONObject item = content.getJSONObject(i);
								Product product = new Product(item.getJSONObject("product"));
								int quantity = item.getInt("quantity");
								// Each entry becomes a Product built from its JSON plus a
								// quantity. A malformed entry stops the loop at that point.
								ObneraApplication.getShoppingCart().add(product, quantity);
							}
						} catch (JSONException e) {
							e.printStackTrace();
							// A partly read cart is not shown or checked out.
							return;
						}
						// Rows are drawn first and the values are requested second. Both read the
						// cart that was just rebuilt.
						buildShoppingCartList();
						loadShoppingCartValues();
					}
				},
				new Response.ErrorListener() {
					// On a failed cart request nothing changes: the progress bar stays and the
					// summary and checkout button never appear.
					@Override
					public void onErrorResponse(VolleyError error) {
					}
				}
		);
	}

	/**
	 * Requests subtotal, shipping, discount and total for the current checkoutInfo. The checkout
	 * button stays disabled until a successful reply.
	 */
	private void loadShoppingCartValues() {
		// Disabled so no order can be sent while the shown totals may be out of date, for example
		// during a coupon change.
		checkoutButton.setEnabled(false);
		WebService.getCheckoutValues(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (null == getActivity()) {
					return;
				}
				try {
					buildShoppingCartValues(response.getJSONObject("content"));
					progressBar.setVisibility(View.GONE);
					cartListContainer.setVisibility(View.VISIBLE);
					summary.setVisibility(View.VISIBLE);
					checkoutButton.setVisibility(View.VISIBLE);
					checkoutButton.setEnabled(true);
					// Any exception while building the analytics hit is only printed. The values
					// already shown and the enabled button stay.
					try {
						trackGACheckoutStep();
					} catch (Exception e) {
						e.printStackTrace();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Runs after both success and a parse error, so the coupon or refresh dialog
				// always closes once a reply arrives.
				if (getCouponProgressDialog().isShowing()) {
					getCouponProgressDialog().dismiss();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// On a network error the dialog and progress bar go away, but the checkout button
				// stays disabled.
				if (getCouponProgressDialog().isShowing()) {
					getCouponProgressDialog().dismiss();
				}
				progressBar.setVisibility(View.GONE);
			}
		}, checkoutInfo);
	}

	/**
	 * Sends a screen-view hit with a checkout product action listing every cart item. Nothing is
	 * sent when the cart is null or empty.
	 */
	private void trackGACheckoutStep() {
		ShoppingCart shoppingCart = ObneraApplication.getShoppingCart();
		if (null != shoppingCart) {
			if (null != shoppingCart.getItems() && !shoppingCart.getItems().isEmpty()) {
				// The checkout step number sent is 2.
				ProductAction productAction = new ProductAction(ProductAction.ACTION_CHECKOUT).setCheckoutStep(2);
				// A builder that can build Google Analytics hits like screen views, events, etc.
				HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
				builder.setProductAction(productAction);
				ConcurrentHashMap<Integer, ShoppingCartItem> items = shoppingCart.getItems();
				Set<Map.Entry<Integer, ShoppingCartItem>> entries = items.entrySet();
				// loop through products
				for (Map.Entry<Integer, ShoppingCartItem> entry : entries) {
					ShoppingCartItem shoppingCartItem = entry.getValue();
					Product product = shoppingCartItem.getProduct();
					// convert to googe analytics product
					com.google.android.gms.analytics.ecommerce.Product analyticsProduct = new com.google.android.gms.analytics.ecommerce.Product().setId(String.valueOf(product.getIdAlias())).setName(product.getName()).setCategory(product.getCategoryName()).setBrand(product.getBrand().getName()).setPrice(product.getPrice()).setQuantity(entry.getValue().getQuantity());
					builder.addProduct(analyticsProduct);
				}
				// Set screen name and currency.
				mTracker.setScreenName(this.getClass().getSimpleName());
				// "&cu" sets the currency parameter on the tracker to BRL before sending.
				mTracker.set("&cu", "BRL");
				mTracker.send(builder.build());
			}
		}

	}

	/**
	 * Fills the summary from a values response and stores the total in shoppingCartTotal. It picks
	 * one of three discount layouts and shows couponMsg as an alert when it is present. Missing
	 * required keys rethrow.
	 */
	private void buildShoppingCartValues(JSONObject content) throws JSONException {
		try {
			double subtotal = content.getDouble("subTotal");
			shoppingCartTotal = content.getDouble("total");
			double shippingTax = content.getDouble("shippingTax");
			String shippingTime = content.getString("shippingTime");
			double discount = content.getDouble("discount");
			String discountType = content.getString("discountType");
			String coupon = content.getString("coupon");
			String couponMsg = content.getString("couponMsg");
			// These two keys may be absent. The balance then defaults to 0 and the installment
			// count to 1.
			double remainingClubeBalance = content.optDouble("remainingClubeBalance", 0);
			int chosenInstallmentNum = content.optInt("chosenInstallmentNum", 1);
			subtotalTextView.setText(currencyFormat.format(subtotal));
			shippingTextView.setText(currencyFormat.format(shippingTax));
			shippingTimeTextView.setText(shippingTime + " dias úteis (após aprovação do pagamento)");
			// The discount is shown negated, so a discount of 10 appears as a negative amount of
			// R$ 10,00.
			discountTextView.setText(currencyFormat.format(-1.0 * discount));
			// A single installment shows "À vista". Otherwise the total is split evenly: a total
			// of 300 in 3 installments shows "em 3X sem juros de R$ 100,00".
			if (1 == chosenInstallmentNum) {
				installmentInfo.setText("À vista");
			} else {
				installmentInfo.setText("em " + chosenInstallmentNum + "X sem juros de " + currencyFormat.format(shoppingCartTotal / chosenInstallmentNum));
			}
			// First case: this discount type, matched ignoring case, hides both coupon actions and
			// shows the discount with the remaining balance.
			if (discountType.compareToIgnoreCase("pontos_mens") == 0) {
				addCouponContainer.setVisibility(View.GONE);
				removeCouponContainer.setVisibility(View.GONE);
				discountContainer.setVisibility(View.VISIBLE);
				discountReasonTextView.setVisibility(View.VISIBLE);
				discountReasonTextView.setText("Clube da Men's (saldo restante: " + currencyFormat.format(remainingClubeBalance) + ")");
			} else if (!coupon.isEmpty() && couponMsg.isEmpty()) {
				addCouponContainer.setVisibility(View.GONE);
				removeCouponContainer.setVisibility(View.VISIBLE);
				discountContainer.setVisibility(View.VISIBLE);
				discountReasonTextView.setVisibility(View.VISIBLE);
				discountReasonTextView.setText("Cupom: " + coupon);
			} else {
				// show add coupon action
				addCouponContainer.setVisibility(View.VISIBLE);
				// hide remove coupon action
				removeCouponContainer.setVisibility(View.GONE);
				discountReasonTextView.setVisibility(View.GONE);
				// Third case, with no accepted coupon: the discount row shows only if the server
				// still reports a positive discount.
				if (discount > 0) {
					discountContainer.setVisibility(View.VISIBLE);
				} else {
					discountContainer.setVisibility(View.GONE);
				}
			}
			// Any non-empty couponMsg opens an alert with that text, whichever layout was chosen
			// above.
			if (!couponMsg.isEmpty()) {
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle("Oops!");
				builder.setMessage(couponMsg);
				builder.setNegativeButton("Fechar", new DialogInterface.OnClickListener() {@Override public void onClick(DialogInterface dialog, int which) { dialog.dismiss(); }});
				final AlertDialog dialog = builder.create();
				dialog.setOnShowListener(new DialogInterface.OnShowListener() {
					@Override
					public void onShow(DialogInterface dialogInterface) {
						dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorAccent));
					}
				});
				dialog.show();
			}
			// The total is written last, so if an earlier key is missing and the method throws,
			// the old total stays on screen.
			totalTextView.setText(currencyFormat.format(shoppingCartTotal));
		} catch (JSONException e) {
			e.printStackTrace();
			// The caller then leaves the checkout button disabled.
			throw e;
		}
	}

	/**
	 * Adds or replaces one row per cart entry. Each row is found by its product id tag.
	 */
	private void buildShoppingCartList() {
		ConcurrentHashMap<Integer, ShoppingCartItem> items = ObneraApplication.getShoppingCart().getItems();
		Iterator<Map.Entry<Integer, ShoppingCartItem>> iterator = items.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, ShoppingCartItem> pair = iterator.next();
			Integer productId = pair.getKey();
			ShoppingCartItem shoppingCartItem = pair.getValue();
			// Rows are tagged with the product id, so the map key must equal product.getId() for a
			// row to be found again.
			View existingItem = cartListContainer.findViewWithTag(productId);
			// The row built last in map iteration order gets the white background.
			View view = buildShoppingCartItem(shoppingCartItem, !iterator.hasNext());
			if (existingItem == null) {
				// if there is no view for this product add it
				cartListContainer.addView(view);
			} else {
				// if there is a view for this product replace it
				int i = cartListContainer.indexOfChild(existingItem);
				// The new row goes back in at the old index, so the list order does not change.
				cartListContainer.removeView(existingItem);
				cartListContainer.addView(view, i);
			}
		}
	}

	/**
	 * Inflates one row without attaching it, tags it with the product id, and fills photo, name,
	 * instance, quantity and line subtotal.
	 */
	private View buildShoppingCartItem(ShoppingCartItem shoppingCartItem, boolean lastItem) {
		Product product = shoppingCartItem.getProduct();
		View view = getActivity().getLayoutInflater().inflate(R.layout.checkout_list_item, cartListContainer, false);
		// This tag is the one buildShoppingCartList searches for.
		view.setTag(product.getId());
		if (lastItem) {
			view.setBackgroundColor(getResources().getColor(android.R.color.white));
		}
		NetworkImageView productPhotoImageView = (NetworkImageView) view.findViewById(R.id.product_photo);
		TextView productNameTextView = (TextView) view.findViewById(R.id.product_name);
		TextView productInstanceTextView = (TextView) view.findViewById(R.id.product_instance);
		TextView productQuantity = (TextView) view.findViewById(R.id.product_quantity);
		TextView subtotalTextView = (TextView) view.findViewById(R.id.product_subtotal);
		setupProductPhoto(productPhotoImageView, product);
		setupProductName(productNameTextView, product);
		setupProductInstance(productInstanceTextView, product);
		setupProductQuantity(productQuantity, shoppingCartItem.getQuantity());
		setupProductSubtotal(subtotalTextView, product, shoppingCartItem.getQuantity());
		return view;
	}

	private void setupProductPhoto(final NetworkImageView imageView, Product product) {
		// Fades the image in on every layout change of the view.
		imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
				Animation animation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in);
				imageView.startAnimation(animation);
			}
		});
		// Loads the product's 370 image URL through the application's shared image loader.
		imageView.setImageUrl(product.getFeaturedPhoto().getUrl370(), ObneraApplication.getInstance().getImageLoader());
	}

	private void setupProductName(TextView textView, Product product) {
		textView.setText(product.getName());
	}

	/**
	 * Writes a "Name: value" line with a bold name. Products with instances use each instance's
	 * first value. Other products use the size, if one is set.
	 */
	private void setupProductInstance(TextView textView, Product product) {
		// handle instance, if any (size and color and...)
		if (product.isHasInstances()) {
			ArrayList<ProductInstance> instances = product.getInstances();
			// Each instance that has values overwrites the text, so the last such instance is the
			// one shown.
			for (ProductInstance productInstance : instances) {
				ArrayList<ProductInstance.ProductInstanceValue> values = productInstance.getValues();
				if (!values.isEmpty()) {
					String instanceName = productInstance.getName() + ":";
					String fullText = instanceName + " " + values.get(0).getValue();
					textView.setText(fullText, TextView.BufferType.SPANNABLE);
					Spannable spannable = (Spannable) textView.getText();
					spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, instanceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					//TODO how to handle multiple instance values?
				}
			}
		} else {
			// Without instances, a null or empty size leaves the text view as the layout had it.
			if (null != product.getSize() && !product.getSize().isEmpty()) {
				String instanceName = "Tamanho:";
				String fullText = instanceName + " " + product.getSize();
				textView.setText(fullText, TextView.BufferType.SPANNABLE);
				Spannable spannable = (Spannable) textView.getText();
				spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, instanceName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}

	private void setupProductQuantity(TextView textView, int quantity) {
		String fullText = "Quantidade: " + quantity;
		textView.setText(fullText, TextView.BufferType.SPANNABLE);
		Spannable spannable = (Spannable) textView.getText();
		// Bolds characters 0 to 10, which is "Quantidade:" including the colon. For example,
		// "Quantidade: 3" bolds everything but " 3".
		spannable.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, 11, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}

	private void setupProductSubtotal(TextView textView, Product product, int quantity) {
		// The line subtotal is unit price times quantity, for example 59.9 × 2 shown as R$ 119,80.
		textView.setText(currencyFormat.format(product.getPrice() * quantity));
	}

}
