/*
 * Connects the engine's payment layer to Google Play Billing for one-time in-app products.
 * initialize builds the client and opens a connection, and once it is connected, the product IDs
 * queued through CTestAllocHostPonyColor are priced and reported to PRPaymentManager. A payment
 * first fetches the details of a single product, then launches the billing flow on the UI thread.
 * Results arrive in onPurchasesUpdated, where each purchased item is consumed or acknowledged
 * before success is reported. mState gates the billing calls, and mStartPay blocks a second
 * payment from starting while one is in flight.
 */
package com.payment.google

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.rubyengine.PRPaymentManager
import com.rubyengine.PRPaymentPart
import com.rubyengine.RubyEngine

/**
 * Registered as the client's purchase listener, so every purchase result passes through
 * onPurchasesUpdated.
 */
class PRPaymentGoogleBilling : PRPaymentPart, PurchasesUpdatedListener {
    /**
     * 结算服务连接状态
     */
    private var mState = STATE_OFFLINE
    /**
     * 当前是否为付费途中，防止在付费途中被多次调用
     */
    private var mStartPay = false
    /**
     * Built once in initialize and reused. Every call on it is null-safe, so calls made before
     * initialize do nothing.
     */
    private var mBillingClient: BillingClient? = null
    /**
     * Set by startPaymentNew and passed to onPaymentSucceed. They keep their last values, so
     * purchases replayed by checkState report the most recent payer.
     */
    private var mAccID = ""
    private var mZoneID = 0
    private var mUserID = 0
    /**
     * Pipe-separated product IDs waiting to be priced. queryAllItems empties it, so each list is
     * queried only once.
     */
    private var mQueryItems = ""

    /**
     * Publishes this object as the companion's instance and creates the client only on the first
     * call, so calling it again opens no second connection.
     */
    override fun initialize() {
        mInstance = this
        if (mBillingClient == null) {
            // Pending purchases are enabled so that the PENDING state can reach handlePurchase.
            mBillingClient = BillingClient.newBuilder(RubyEngine.getInstance().mainActivity)
                .setListener(this).enablePendingPurchases().build()
            startConnection()
        }
    }

    /**
     * A failed or dropped connection leaves STATE_OFFLINE, so the next startPaymentNew call
     * retries through here.
     */
    private fun startConnection() {
        if (mState == STATE_SUCCEED || mState == STATE_CONNECTING) {
            return  // 连接中，避免重复请求连接
        }
        mState = STATE_CONNECTING // 开始连接，状态：准备连接

        // 建立连接
        mBillingClient?.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                if (billingResult.responseCode == BillingResponseCode.OK) {
                    mState =
                        STATE_SUCCEED // Google Play 结算服务已连接，状态：已经连接
                    // Prices are fetched right after connecting, so IDs queued before the
                    // connection existed are not lost.
                    queryAllItems() // 查询所有配置的商品信息

                } else {
                    mState = STATE_OFFLINE // 连接失败，状态：未连接
                }
            }

            // Only the state changes here. Nothing reconnects until the next payment attempt calls
            // startConnection.
            override fun onBillingServiceDisconnected() {
                mState =
                    STATE_OFFLINE // google play结算服务断开链接 ，状态：未连接
            }
        })
    }

    /**
     * Closes the connection; the client object and mState are kept as they are.
     */
    override fun release() {
        mBillingClient?.endConnection()
    }

    override fun login(idx: Int) {}

    /**
     * Replays the purchases the user owns, so unfinished ones are completed through
     * handlePurchase.
     */
    override fun checkState() {
        queryPurchasesHistory()
    }

    override fun moreGames(): Boolean {
        return false
    }

    override fun showExitDialog(): Boolean {
        return false
    }

    override fun isEnabled(): Boolean {
        return mState == STATE_SUCCEED
    }

    /**
     * Entry without account data: the success report carries an empty account and zero zone and
     * user.
     */
    override fun startPayment(productId: String, name: String, price: Float): Boolean {
        return startPaymentNew(productId, name, "", 0, 0, price)
    }

    fun startPaymentNew(
        productId: String,
        name: String,
        accID: String,
        zone: Int,
        user: Int,
        priceDollar: Float
    ): Boolean {
        // Besides failing, this starts a reconnect, so a later attempt can succeed.
        if (!isEnabled()) {
            PRPaymentManager.getInstance().onPaymentFailed()
            startConnection()
            return false
        }
        // A second call during a payment fails at once and leaves the stored account fields
        // unchanged.
        if (mStartPay) {
            PRPaymentManager.getInstance().onPaymentFailed()
            return false
        }
        mAccID = accID
        mZoneID = zone
        mUserID = user
        // Set before the async query. It is cleared when the query fails, after the flow is
        // launched, or when a purchase result arrives.
        mStartPay = true
        val paramsList: List<QueryProductDetailsParams.Product> =
            listOf(
                QueryProductDetailsParams.Product.newBuilder()
                    .setProductId(productId)
                    .setProductType(BillingClient.ProductType.INAPP)
                    .build()
            )
        // 构建请求商品详细信息参数
        val params: QueryProductDetailsParams.Builder =
            QueryProductDetailsParams.newBuilder().setProductList(paramsList)

        // 请求商品详细信息
        mBillingClient?.queryProductDetailsAsync(
            params.build()
        ) { billingResult, productDetailList ->
            if (billingResult.responseCode == BillingResponseCode.OK && productDetailList.size == 1) {
                // 获取商品详情
                val productDetails: ProductDetails = productDetailList[0]
                // Exactly one matching product is required; an empty list, such as for an unknown
                // ID, takes the failure branch.
                launchBillingFlow(productDetails)
            } else {
                // 处理失败情况，例如商品不存在
                PRPaymentManager.getInstance().onPaymentFailed()
                mStartPay = false
            }
        }
        // true only means the query was sent; the outcome comes later through PRPaymentManager
        // callbacks.
        return true
    }

    private fun launchBillingFlow(productDetails: ProductDetails) {
        val activity: Activity = RubyEngine.getInstance().mainActivity
        // The flow is launched from the main activity on its UI thread, because the details
        // callback is not tied to that thread.
        activity.runOnUiThread {
            // productDetails 来自前面的 queryProductDetailsAsync 成功回调
            val productDetailsParamsList: List<BillingFlowParams.ProductDetailsParams> =
                listOf(
                    BillingFlowParams.ProductDetailsParams.newBuilder()
                        // 必须正确设置 ProductDetails 对象
                        .setProductDetails(productDetails)
                        // 对于一次性商品，offerToken 通常设为 null 或不设置
                        .build()
                )
            // No offer token is set, as fits a one-time INAPP product.
            val billingFlowParams: BillingFlowParams =
                BillingFlowParams.newBuilder()
                    .setProductDetailsParamsList(productDetailsParamsList)
                    .build()

            // 启动支付流程，mBillingClient 未初始化时不启动
            mBillingClient?.launchBillingFlow(activity, billingFlowParams)
            // Cleared once the flow is launched, not when the user finishes it, so a new payment
            // can start while the purchase screen is open.
            mStartPay = false
        }
    }

    /**
     * Replaces any list not yet queried, then queries at once if connected; otherwise the list
     * waits for onBillingSetupFinished.
     */
    override fun CTestAllocHostPonyColor(items: String) {
        synchronized(mQueryItems) {
            mQueryItems = items
        }
        queryAllItems()
    }

    fun queryAllItems() {
        if (!isEnabled()) {
            return
        }
        val items: String
        // Reading and clearing the list under one lock keeps the setup callback and this method
        // from querying the same list twice.
        synchronized(mQueryItems) {
            items = mQueryItems
            mQueryItems = ""
        }
        val productList: MutableList<QueryProductDetailsParams.Product?> = ArrayList()
        // For example, "a|b" builds two INAPP products, "a" and "b".
        for (item: String in items.split("|")) {
            val product: QueryProductDetailsParams.Product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(item)
                .setProductType(BillingClient.ProductType.INAPP)
                .build()
            productList.add(product)
        }
        val params: QueryProductDetailsParams.Builder =
            QueryProductDetailsParams.newBuilder().setProductList(productList)

        mBillingClient?.queryProductDetailsAsync(
            params.build()
        ) { result, productDetailsList ->
            if (result.responseCode == BillingResponseCode.OK) {
                for (details: ProductDetails in productDetailsList) {
                    val pricingDetails: ProductDetails.OneTimePurchaseOfferDetails? =
                        details.oneTimePurchaseOfferDetails
                    // Only products with one-time offer details are reported; the others are
                    // skipped without a callback.
                    if (pricingDetails != null) {
                        PRPaymentManager.getInstance().onPaymentProductInfo(
                            details.productId,
                            details.name,
                            pricingDetails.formattedPrice
                        )
                    }
                }
            }
        }
    }

    private fun queryPurchasesHistory() {
        if (mBillingClient == null) {
            return
        }
        val paramsBuilder =
            QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP)
        mBillingClient?.queryPurchasesAsync(
            paramsBuilder.build()
        ) { billingResult, list ->
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // Each owned purchase goes through handlePurchase, which also reports success for
                // items bought earlier but never completed.
                for (purchase: Purchase in list) {
                    handlePurchase(purchase)
                }
            }
        }
    }

    /**
     * mStartPay is cleared at the end for every response code, including those the else branch
     * ignores.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        // 处理购买结果
        when (billingResult.responseCode) {
            BillingResponseCode.OK -> {
                // 购买成功，处理订单
                if (!purchases.isNullOrEmpty()) {
                    for (purchase: Purchase in purchases) {
                        handlePurchase(purchase)
                    }
                } else {
                    // A reply of OK that carries no purchases is treated as a failure.
                    PRPaymentManager.getInstance().onPaymentFailed()
                }
            }

            BillingResponseCode.USER_CANCELED -> {
                PRPaymentManager.getInstance().onPaymentFailed()
                // 用户取消購買
            }

            BillingResponseCode.DEVELOPER_ERROR -> {
                // DEVELOPER_ERROR: API使用不当，例如未设置必要的商品信息。
                PRPaymentManager.getInstance().onPaymentFailed()
            }

            // An owned item cannot be bought again until it is consumed, so the owned purchases
            // are fetched and finished through handlePurchase.
            BillingResponseCode.ITEM_ALREADY_OWNED -> {
                // 尝试重新获取购买列表（可能是恢复交易）
                queryPurchasesHistory()
            }

            else -> {}
        }
        mStartPay = false
    }

    /**
     * Only PURCHASED returns early. Every other state falls through to the failure report at the
     * end.
     */
    private fun handlePurchase(purchase: Purchase) {
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> {
                // Unacknowledged purchases are consumed, which also makes the item buyable again.
                // Already acknowledged ones are acknowledged again and then reported.
                if (!purchase.isAcknowledged) { // 处理消耗型商品的交易确认
                    val consumeParams = ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                    mBillingClient?.consumeAsync(consumeParams) { result, _ ->
                        // 这里是消费响应的监听器
                        if (result.responseCode == BillingResponseCode.OK) {
                            // 消费成功
                            val productList = purchase.products
                            // Only the first product ID is reported, even if the purchase holds
                            // several.
                            if (productList.size < 1) {
                                PRPaymentManager.getInstance().onPaymentFailed()
                            } else {
                                val product = productList[0]
                                val orderId = purchase.orderId
                                // orderId 为空时传空字符串
                                if (product != null) {
                                    PRPaymentManager.getInstance().onPaymentSucceed(
                                        product,
                                        orderId ?: "",
                                        mAccID,
                                        mUserID,
                                        mZoneID,
                                        "",
                                        ""
                                    )
                                }
                            }
                        } else { // 消费失败
                            PRPaymentManager.getInstance().onPaymentFailed()
                        }
                        // The flag is cleared only after the consume call answers, whatever the
                        // result.
                        mStartPay = false
                    }
                } else {
                    // 处理普通商品的交易
                    val acknowledgePurchaseParams =
                        AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.purchaseToken)
                            .build()
                    mBillingClient?.acknowledgePurchase(acknowledgePurchaseParams) { result ->
                        if (result.responseCode == BillingResponseCode.OK) {
                            // 成功确认购买
                            val productList = purchase.products
                            if (productList.size < 1) {
                                PRPaymentManager.getInstance().onPaymentFailed()
                            } else {
                                val product = productList[0]
                                val orderId = purchase.orderId
                                PRPaymentManager.getInstance().onPaymentSucceed(
                                    product,
                                    orderId ?: "",
                                    mAccID,
                                    mUserID,
                                    mZoneID,
                                    "",
                                    ""
                                )
                            }
                        } else {
                            // 处理失败情况
                            PRPaymentManager.getInstance().onPaymentFailed()
                        }
                        mStartPay = false
                    }
                }
                // Skips the failure report below, because the async callback reports the result.
                return
            }

            // Reported as failed for now. checkState replays the purchase later, and once its
            // state is PURCHASED it is consumed.
            Purchase.PurchaseState.PENDING -> {
                // 购买等待中
            }

            Purchase.PurchaseState.UNSPECIFIED_STATE -> {}
            else -> {}
        }
        PRPaymentManager.getInstance().onPaymentFailed()
        mStartPay = false
    }

    /**
     * Orders end through consume or acknowledge, so this and the lifecycle hooks below are left
     * empty.
     */
    override fun removeOrder(od: String) {
    }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun onStart() {
    }

    override fun onStop() {
    }

    override fun onRestart() {
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }

    override fun onEvent(event: String, value: String) {
    }

    override fun onNewIntent(intent: Intent?) {
    }

    override fun onRestoreIab() {
    }

    override fun onConfigurationChanged(newConfig: Configuration?) {
    }

    /**
     * Values held by mState.
     */
    companion object {
        /**
         * 未连接
         */
        private const val STATE_OFFLINE = 0
        /**
         * 连接中
         */
        private const val STATE_CONNECTING = 1
        /**
         * 已连接
         */
        private const val STATE_SUCCEED = 2

        /**
         * Set by initialize; null until then.
         */
        var mInstance: PRPaymentGoogleBilling? = null

        @JvmStatic
        val instance: PRPaymentGoogleBilling?
            get() {
                return mInstance
            }
    }
}
