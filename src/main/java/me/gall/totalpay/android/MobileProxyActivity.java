/*
 * Runs a four-step payment screen, shown as a dialog-sized window, in which the purchase is
 * completed through a second app. Step 1 shows the order and starts fetching a random code from
 * the billing host in the background. Step 2 shows a QR code for downloading that app, and step 3
 * shows a QR code carrying the order as JSON. Step 4 appears after a failed verification and
 * offers a retry. Worker threads reach the UI only through mHandler, which runs on the main looper
 * and dispatches the HANDLE_* codes in handleMessage. paymentDone records that the payment
 * listener already got a final callback, so onDestroy reports a cancel only when nothing else did.
 */
package me.gall.totalpay.android;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.io.FileNotFoundException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import me.gall.totalpay.android.common.Logger;
import me.gall.totalpay.android.ui.AlertDialogHelper;
import me.gall.totalpay.android.ui.LoadingDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MobileProxyActivity extends Activity implements Handler.Callback,OnClickListener{
	
	/**
	 * Message codes handled by handleMessage; the PERFORM_STEP codes 3 to 6 map to showStep(1) to
	 * showStep(4).
	 */
	private static final int HANDLE_SHOW_PROCESS = 1;
	
	private static final int HANDLE_DISMISS_PROCESS = 2;

	private static final int HANDLE_PERFORM_STEP_1 = 3;

	private static final int HANDLE_PERFORM_STEP_2 = 4;

	private static final int HANDLE_PERFORM_STEP_3 = 5;

	private static final int HANDLE_PERFORM_STEP_4 = 6;

	private static final int HANDLE_SHOW_TOAST = 7;
	private int price;
	private String description;
	
	private Handler mHandler;
	/**
	 * Written by the fetch worker thread and read by the polling thread, the UI thread and
	 * verifyOrder; volatile makes the write visible to them without locking.
	 */
	private volatile String randomCode;
	private String productName;
	/**
	 * Set wherever onComplete, onFail or onCancel has been delivered; onDestroy checks it before
	 * sending its own cancel.
	 */
	private boolean paymentDone=false;
	
	private TextView descriptionLabel, descriptionText;
	private TextView productLabel, productText;
	private TextView priceLabel, priceText;
	private ViewGroup btn1Layout,btn2Layout,msgLayout,picLayout;
	private Button btn1,btn2Left,btn2Right,closeButton;
	private ImageView codeImage,introImage;
	private TextView codeHint;
	/**
	 * Current step, 1 to 4, read by onClick to decide what btn1, btn2Left and btn2Right mean and
	 * by onResume to redraw after the settings screen.
	 */
	private int step=1;
	private LoadingDialog progressDialog;
	/**
	 * Set when the user leaves for the wireless settings, so onResume knows to check the network
	 * again.
	 */
	private boolean settingsOpened=false;
	
	/**
	 * Stores the step first so later clicks are read against the new step, then toggles the four
	 * layouts and fills texts per step. Each resource lookup can throw FileNotFoundException,
	 * which ends that step's setup early.
	 */
	private void showStep(int step){
		this.step=step;
		switch(this.step){
		case 1:					
			try {				
				// Runs every time step 1 is shown, so returning to step 1 requests a fresh random
				// code.
				fetchRandomCode();
				
				msgLayout.setVisibility(View.VISIBLE);
				btn1Layout.setVisibility(View.VISIBLE);
				picLayout.setVisibility(View.GONE);
				btn2Layout.setVisibility(View.GONE);
				
				
				introImage.setImageResource(Util.getDrawableIdentifier(this,"tp_mobileproxy_jindutiao_1"));				
				
				// Description and product rows are filled only when their intent extras were
				// given; otherwise the layout's own text stays.
				if(description!=null){
					descriptionLabel.setText(getString(Util.getStringIdentifier(this,"tp_label_description")));					
					descriptionText.setText(this.description);
				}
				if(productName!=null){
					productLabel.setText(getString(Util.getStringIdentifier(this,"tp_label_product")));					
					productText.setText(this.productName);
				}
				
				priceLabel.setText(getString(Util.getStringIdentifier(this,"tp_label_price")));
				// The price is passed as the raw int extra and formatted by Util before the unit
				// label is appended.
				priceText.setText(Util.convertPriceIntoString(price)+getString(Util.getStringIdentifier(this,"tp_label_price_unit")));
				
				btn1.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_useit")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			
			break;
		case 2:	
			try {				
				
				msgLayout.setVisibility(View.GONE);
				btn1Layout.setVisibility(View.VISIBLE);
				picLayout.setVisibility(View.VISIBLE);
				btn2Layout.setVisibility(View.GONE);
				
				introImage.setImageResource(Util.getDrawableIdentifier(this,"tp_mobileproxy_jindutiao_2"));
				try {
					// The test-mode flag picks which of two download URLs the QR code carries.
					Bitmap qrbmp = createQrBitmap("http://portal.example/minisite/pay/totalpay-android-mobile-proxy"+(TotalPayManager.isTestMode(this)?"-test.apk":".apk"));
					codeImage.setImageBitmap(qrbmp);
				} catch (WriterException e) {
					e.printStackTrace();
				}
				codeHint.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_msg_download_app")));
				btn1.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_already_installed")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 3:
			try {
				msgLayout.setVisibility(View.GONE);
				btn1Layout.setVisibility(View.GONE);
				picLayout.setVisibility(View.VISIBLE);
				btn2Layout.setVisibility(View.VISIBLE);
				
				introImage.setImageResource(Util.getDrawableIdentifier(this,"tp_mobileproxy_jindutiao_3"));				
				codeImage.setVisibility(View.VISIBLE);
				codeHint.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_msg_get_shortcode")));
				
				btn2Left.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_back")));
				btn2Right.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_validate")));
				// Step 3 needs the random code inside its QR payload, so while it is missing the
				// screen either asks for the network or waits for the fetch.
				if(randomCode==null){
					if(!Util.isConnectedOrConnecting(this)){
						showToast("not connected");
						this.showNetworkDialog();
					}else{
						this.showProgress("正在连接服务器，请稍候。。。");
						// wait up to ten seconds, off the UI thread, for the random code request to finish, then show this step again
						Util.executeTask(new Runnable(){
							public void run(){
								// Polls once per second for at most ten seconds; if the code
								// arrives after 3.2 s the loop exits after the fourth sleep, with
								// t at 6000.
								int t=1000*10;
								while(randomCode==null && t>0){
									t-=1000;
									try {
										Thread.sleep(1000);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}
								dismissProgress();
								// The result is applied through the main-thread handler, since
								// showStep touches views; a code present now redraws step 3 and
								// builds the QR.
								mHandler.post(new Runnable(){
									public void run(){
										if(randomCode==null){
											showNetworkDialog();
										}else{
											showStep(3);
										}
									}
								});
							}
						});
						// Leaves the switch so the QR is not built until the polling thread calls
						// showStep(3) again.
						break;
					}
				}
				if(randomCode==null){
					showNetworkDialog();
				}
				// org.json removes a key whose value is null, so a missing description or product
				// name leaves "text" or "productName" out of the payload.
				JSONObject data=new JSONObject();
				try {
					data.put("price", price);
					data.put("productName", productName);
					data.put("text", description);
					data.put("randomCode", randomCode);
					data.put("cid", TotalPayManager.getChannelId(this));
		
					Logger.d(Util.getLogName(MobileProxyActivity.class),"bar code content:"+data.toString());
		
	
				} catch (JSONException e) {
					e.printStackTrace();
				}
				try {
					codeImage.setImageBitmap(createQrBitmap(data.toString()));
				} catch (WriterException e) {
					e.printStackTrace();
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		case 4:
			try {
				msgLayout.setVisibility(View.GONE);
				btn1Layout.setVisibility(View.GONE);
				picLayout.setVisibility(View.VISIBLE);
				btn2Layout.setVisibility(View.VISIBLE);
				codeImage.setVisibility(View.GONE);
				introImage.setImageResource(Util.getDrawableIdentifier(this,"tp_mobileproxy_jindutiao_4"));
				codeHint.setText(Html.fromHtml(getString(Util.getStringIdentifier(this,"tp_proxypay_msg_buy_failed"))));
				btn2Left.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_pay_again")));
				btn2Right.setText(getString(Util.getStringIdentifier(this,"tp_proxypay_btn_invalidate_again")));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			break;
		}
	}
	
	/**
	 * Posts to the main-thread handler so it can be called from worker threads; does nothing
	 * before onCreate has created mHandler.
	 */
	private void showProgress(String msg){
		if(mHandler!=null){
			Message msgData=new Message();
			msgData.obj=msg;
			msgData.what=HANDLE_SHOW_PROCESS;
			mHandler.sendMessage(msgData);
		}
		
	}
	
	private void showToast(String msg){
		if(mHandler!=null){
			Message msgData=new Message();
			msgData.obj=msg;
			msgData.what=HANDLE_SHOW_TOAST;
			mHandler.sendMessage(msgData);
		}
	}
	
	/**
	 * Encodes the content as a 600 by 600 QR matrix and paints it into an ARGB bitmap. Returns
	 * null if the UTF-8 conversion fails.
	 */
	private Bitmap createQrBitmap(String content)  throws WriterException{
		MultiFormatWriter mWriter = new MultiFormatWriter();
		Bitmap bitmap=null;
		try {
			// The UTF-8 bytes are re-read as ISO-8859-1, one char per byte, so the encoder's
			// Latin-1 byte mode carries the exact UTF-8 bytes of non-ASCII text.
			BitMatrix matrix = mWriter.encode(new String(content.getBytes("UTF-8"),"iso-8859-1"), BarcodeFormat.QR_CODE, 600, 600);
			int width = matrix.getWidth();
	        int height = matrix.getHeight();
	        int[] pixels = new int[width * height];
	        for (int y = 0; y < height; y++) {
	            for (int x = 0; x < width; x++) {
	                if (matrix .get(x, y)) {
	                    // Set modules become opaque blue; unset entries stay 0, which in ARGB_8888
	                    // is fully transparent.
	                    pixels[y * width + x] = 0xff0000FF;
	                }
	            }
	        }
	        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);		
	    } catch (UnsupportedEncodingException e) {			
			e.printStackTrace();
		}	
		return bitmap;
	}
   
    /**
     * Inflates the layout by resource name and binds every view field. If any lookup throws, the
     * fields after it stay null.
     */
    private void initViews() {
    	try {
	    	ViewGroup layout=(ViewGroup)Util.inflateView(this,"tp_layout_mobileproxy_intro");
			this.setContentView(layout);
			
			this.descriptionLabel=(TextView)Util.findViewByName(this,layout,"tp_intro_msg_label");
			this.descriptionText=(TextView)Util.findViewByName(this,layout,"tp_intro_msg");	
			
			this.productLabel=(TextView)Util.findViewByName(this,layout,"tp_intro_product_label");
			this.productText=(TextView)Util.findViewByName(this,layout,"tp_intro_product");
			
			this.priceLabel=(TextView)Util.findViewByName(this,layout,"tp_intro_price_label");
			this.priceText=(TextView)Util.findViewByName(this,layout,"tp_intro_price");
			
			this.btn1Layout=(ViewGroup)Util.findViewByName(this,layout,"tp_mobilepay_btn1_layout");
			this.btn2Layout=(ViewGroup)Util.findViewByName(this,layout,"tp_mobilepay_btn2_layout");
			
			this.msgLayout=(ViewGroup)Util.findViewByName(this,layout,"tp_proxypay_msg_layout");
			this.picLayout=(ViewGroup)Util.findViewByName(this,layout,"tp_proxypay_pic_layout");
			
			this.btn1=(Button)Util.findViewByName(this,layout,"tp_mobilepay_btn_1");
			this.btn2Left=(Button)Util.findViewByName(this,layout,"tp_mobilepay_btn_2_1");
			this.btn2Right=(Button)Util.findViewByName(this,layout,"tp_mobilepay_btn_2_2");		
			this.closeButton=(Button)Util.findViewByName(this,layout,"tp_mobileproxy_close_btn");
			
			// All four buttons share this activity as listener; onClick tells them apart by
			// identity and by step.
			btn1.setOnClickListener(this);
			btn2Left.setOnClickListener(this);
			btn2Right.setOnClickListener(this);			
			closeButton.setOnClickListener(this);
			
			
			this.codeImage=(ImageView)Util.findViewByName(this,layout,"tp_proxypay_code_img");
			this.codeHint=(TextView)Util.findViewByName(this,layout,"tp_proxypay_code_intro");
			
			introImage=(ImageView)Util.findViewByName(this,layout,"tp_proxypay_intro_img");
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
    }

    /**
     * Checks the order tied to randomCode on a worker thread. A 200 response with cliState 1
     * reports the paid amount to the listener and finishes. Any other status, body or exception
     * moves the screen to step 4.
     */
    private void verifyOrder(){
    	if(!Util.isConnectedOrConnecting(this)){
    		this.showNetworkDialog();
    		return;
    	}
    	this.showProgress("正在验证请稍候。。。");
		Util.executeTask(new Runnable(){
			public void run(){
				
				HttpURLConnection urlConnection=null;
				
				try {
					// The random code forms a path segment, so this request depends on
					// fetchRandomCode having succeeded.
					URL url = new URL(BillingService.getHostUrl(MobileProxyActivity.this)+"mobileProxy/"+randomCode+"/order");
					Logger.d(Util.getLogName(TotalPayManager.class),"URL:"+url.toString());

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod("GET");
					urlConnection.setConnectTimeout(10000);
					urlConnection.connect();
			
					int response=urlConnection.getResponseCode();
					Logger.d(Util.getLogName(getClass()),"RESPONSE:"+response);
					
					dismissProgress();
			
					if(response==HttpURLConnection.HTTP_OK){						
						
						String content=Util.consumeStream(urlConnection.getInputStream());
						JSONObject obj=new JSONObject(content);
						if(obj.getInt("cliState")==1){
							dismissProgress();
							showToast("购买成功");
							if(TotalPayManager.getPaymentListener()!=null){
								int paymentActAmt = obj.getInt("paymentActAmt");
								Logger.d(Util.getLogName(getClass()),"paymentActAmt:"+paymentActAmt);
								// paymentActAmt from the server response, not the local price, is
								// what the listener receives.
								TotalPayManager.getPaymentListener().onComplete(paymentActAmt);
								paymentDone=true;
							}
							MobileProxyActivity.this.finish();
						}else{
							dismissProgress();
							MobileProxyActivity.this.mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
						}								
					}else{
						dismissProgress();
						MobileProxyActivity.this.mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					}
				} catch (Exception e) {
					dismissProgress();
					MobileProxyActivity.this.mHandler.sendEmptyMessage(HANDLE_PERFORM_STEP_4);
					Logger.d(Util.getLogName(getClass()),"Network problem:"+e);
				}finally{					
					if(urlConnection!=null){
						urlConnection.disconnect();
					}
				}
			}
		});
	}
	
	/**
	 * Safe to call from any thread and more than once; handleMessage ignores a dismiss when no
	 * dialog was ever created.
	 */
	private void dismissProgress(){
		if(mHandler!=null){
			mHandler.sendEmptyMessage(HANDLE_DISMISS_PROCESS);
		}
		
	}
    
	/**
	 * Builds a JSON request from the channel id, the device ID and the price. A JSONException is
	 * only printed, so the returned object may hold just the keys put before it.
	 */
	private JSONObject buildShortCodeRequest(){
		JSONObject data=new JSONObject();
		try {
			data.put("cid", TotalPayManager.getChannelId(this));
			data.put("uid", Util.getDeviceUniqueID(this));
			data.put("paymentamt", price);
			data.put("productname", Util.getDeviceUniqueID(this));
			data.put("producttype", Util.getDeviceUniqueID(this));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.d(Util.getLogName(getClass()),"generateShortCodeRequestJson:"+data.toString());
		
		return data;
	}
	
	
	/**
	 * Shows a non-cancelable dialog, so the user must either open the network settings or cancel
	 * the whole payment.
	 */
	private void showNetworkDialog(){
        final AlertDialogHelper dialog=AlertDialogHelper.getInstance(this);
        
        dialog.setMessage("无法连接网络，请检查您的网络设置");
        dialog.setTitle("无网络");
        dialog.setLeftButton("设置网络", new OnClickListener(){
			@Override
			public void onClick(View view) {
				dialog.dismiss();
				// Makes onResume re-check the connection when the user returns from settings.
				settingsOpened =true;
				Intent intent = new Intent();
		        // Above API 10 the public wireless-settings action is used; on older releases the
		        // settings component is started explicitly.
		        if(Build.VERSION.SDK_INT>Build.VERSION_CODES.GINGERBREAD_MR1){
		        	intent.setAction("android.settings.WIRELESS_SETTINGS");
		        }else{
		        	intent.setComponent(new ComponentName("com.android.settings","com.android.settings.WirelessSettings"));
		            intent.setAction("android.intent.action.VIEW");
		        }
		        startActivity(intent);
			}            	
        });
        // Canceling here ends the payment: the listener gets onCancel and the activity finishes.
        dialog.setRightButton("取消", new OnClickListener(){public void onClick(View view){
        	if(TotalPayManager.getPaymentListener()!=null){
				TotalPayManager.getPaymentListener().onCancel();
				MobileProxyActivity.this.paymentDone=true;
			}
        	MobileProxyActivity.this.finish();
        }});
        dialog.setCancelable(false);
        dialog.show();
        
        Logger.d(Util.getLogName(this.getClass()),"SHOW_CONNECT_DIALOG");
	}
	
	/**
	 * Without a connection only the network dialog is shown. Otherwise a worker thread GETs the
	 * random code. On 200 the whole response body becomes randomCode. Any other status or
	 * exception shows a toast, reports onFail with an empty detail and an amount of 0, and
	 * finishes the activity.
	 */
	private void fetchRandomCode(){
		
		if(!Util.isConnectedOrConnecting(this)){
			showNetworkDialog();
		}else{
			Util.executeTask(new Thread(){
				public void run(){
					HttpURLConnection urlConnection=null;
					
					try {
						URL url = new URL(BillingService.getHostUrl(MobileProxyActivity.this)+"mobileProxy/randomCode");
						Logger.d(Util.getLogName(TotalPayManager.class),"URL:"+url.toString());
				
						urlConnection = (HttpURLConnection) url.openConnection();
						urlConnection.setRequestMethod("GET");
						urlConnection.setConnectTimeout(10000);
						urlConnection.setReadTimeout(10000);

						urlConnection.connect();
						int response=urlConnection.getResponseCode();
						Logger.d(Util.getLogName(this.getClass()),"RESPONSE:"+response);
				
						if(response==HttpURLConnection.HTTP_OK){
							MobileProxyActivity.this.randomCode=Util.consumeStream(urlConnection.getInputStream());
						}else{														
							Message msg=new Message();
							msg.obj="购买失败，服务器出现异常";
							msg.what=HANDLE_SHOW_TOAST;
							MobileProxyActivity.this.mHandler.sendMessage(msg);										
							if(TotalPayManager.getPaymentListener()!=null){
								TotalPayManager.getPaymentListener().onFail("购买失败，服务器出现异常", new PaymentDetail(new JSONObject(),0));
								MobileProxyActivity.this.paymentDone=true;
							}			
							MobileProxyActivity.this.finish();
						}
					} catch (Exception e) {
						Message msg=new Message();
						msg.obj="购买失败，网络异常";
						msg.what=HANDLE_SHOW_TOAST;
						MobileProxyActivity.this.mHandler.sendMessage(msg);
						Logger.d(Util.getLogName(this.getClass()),"Network problem:"+e);
						if(TotalPayManager.getPaymentListener()!=null){
							TotalPayManager.getPaymentListener().onFail("购买失败，网络异常", new PaymentDetail(new JSONObject(),0));
							MobileProxyActivity.this.paymentDone=true;
						}
						MobileProxyActivity.this.finish();
					}finally{
						if(urlConnection!=null){
							urlConnection.disconnect();
						}
					}
				}
			});
		}
	}

	/**
	 * Runs on the main thread for messages posted by worker threads and helper methods. Returning
	 * false lets the Handler fall back to its own handleMessage after this callback.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
        case HANDLE_SHOW_PROCESS:
            // The loading dialog is created lazily once and reused; a null message text falls back
            // to a default prompt.
            if(progressDialog==null){
    			progressDialog=new LoadingDialog(this);		
                progressDialog.setCancelable(false);
    		}
            progressDialog.setMessage(msg.obj==null?"请稍候":(String)msg.obj);
            progressDialog.show();
            break;
        case HANDLE_DISMISS_PROCESS:
            if(progressDialog!=null){
            	progressDialog.dismiss();
            }
            break;	
        case HANDLE_PERFORM_STEP_1:
			showStep(1);
			break;
		case HANDLE_PERFORM_STEP_2:
			showStep(2);
			break;
		case HANDLE_PERFORM_STEP_3:
			showStep(3);
			break;
		case HANDLE_PERFORM_STEP_4:
			showStep(4);
			break;
        case HANDLE_SHOW_TOAST:
            if (msg.obj != null) {                
                    Toast.makeText(this, (String) msg.obj, Toast.LENGTH_LONG).show();          
            }
            break;
		}
		return false;
	}

	@Override
	public void onClick(View view) {
		// The close button cancels from any step; other buttons act according to the current step.
		if(view==closeButton){
			Toast.makeText(this, "计费取消", Toast.LENGTH_LONG).show();
            if(TotalPayManager.getPaymentListener()!=null){
            	TotalPayManager.getPaymentListener().onCancel();
            	paymentDone=true;
            }
            this.finish();	
		}else{
			switch(step){
			// Step 1: btn1 goes to step 2. Step 2: btn1 goes to step 3. Steps 3 and 4: btn2Right
			// verifies the order, while btn2Left returns to step 2 from step 3 and to step 3 from
			// step 4.
			case 1:
				if(view==btn1){
					this.showStep(2);
				}
				break;
			case 2:
				if(view==btn1){
					this.showStep(3);		
				}
				
				break;
			case 3:
				if(view==btn2Left){
					this.showStep(2);		
				}else if(view==btn2Right){
					this.verifyOrder();
				}
				
				break;
			case 4:
				
				if(view==btn2Left){
					this.showStep(3);
				}else if(view==btn2Right){
					this.verifyOrder();
				}
				break;
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		Intent intent=getIntent();
		
		// PRICE defaults to 0 when the extra is absent.
		this.price=intent.getIntExtra("PRICE", 0);
		this.productName=intent.getStringExtra("PRODUCT");
		this.description=intent.getStringExtra("TEXT");
		
		// Created before showStep(1), which may start the fetch thread whose failures post through
		// this handler.
		mHandler=new Handler(Looper.getMainLooper(),this);
		
		randomCode=null;
		paymentDone=false;
		
		initViews();
		showStep(1);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        Display display = getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Sizes the window from the display, for example 1080 by 1920 gives 972 wide and 1440
        // high; a dim amount of 0 leaves what is behind undarkened.
        params.height = (int) (display.getHeight() * 0.75D);
        params.width = (int) (display.getWidth() * 0.9D);
        params.alpha = 1.0F;

        params.dimAmount = 0.0F;
        getWindow().setAttributes(params);
   
        getWindow().setBackgroundDrawable(null);       
	}
	
	/**
	 * Covers exits that did not report anything, such as the system destroying the activity, by
	 * sending a single onCancel to a registered listener.
	 */
	@Override
	protected void onDestroy() {
		
		if(!paymentDone){
			if(TotalPayManager.getPaymentListener()!=null){
				paymentDone=true;
				TotalPayManager.getPaymentListener().onCancel();
			}
		}
		
		
		super.onDestroy();
	}
	
	/**
	 * Back asks for confirmation instead of closing; other keys go to the default handling.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent ev) {		
		if (keyCode!= KeyEvent.KEYCODE_BACK) {
			return super.onKeyUp(keyCode, ev);
		}else {
			final AlertDialogHelper dialog=AlertDialogHelper.getInstance(MobileProxyActivity.this);
            
            dialog.setMessage("确定退出吗？");
            dialog.setTitle("提示");
            // Confirming reports onCancel before finishing, so onDestroy will not send a second
            // cancel.
            dialog.setLeftButton("确定", new OnClickListener(){
				@Override
				public void onClick(View view) {
					dialog.dismiss();
		            if(TotalPayManager.getPaymentListener()!=null){
		            	TotalPayManager.getPaymentListener().onCancel();
		            	MobileProxyActivity.this.paymentDone=true;
		            }
		            MobileProxyActivity.this.finish();
				}            	
            });
            dialog.setRightButton("取消", new OnClickListener(){public void onClick(View view){
            	dialog.dismiss();
            }});
            dialog.setCancelable(false);
            dialog.show();
			
			// Consuming the back key here keeps Activity's own back handling from finishing the
			// screen.
			return true;
		}
	}

	/**
	 * After the user returns from the settings screen, the current step is redrawn if the network
	 * is now up, or the network dialog is shown again. Other resumes change nothing.
	 */
	@Override
	public void onResume(){
		super.onResume();
		if(this.settingsOpened){
			this.settingsOpened=false;
			if(Util.isConnectedOrConnecting(this)){
				dismissProgress();
				this.showStep(step);
			}else{
				this.showNetworkDialog();
			}
		}else{
			Logger.d(Util.getLogName(this.getClass()),"No need to check network.");
		}
	}
}
