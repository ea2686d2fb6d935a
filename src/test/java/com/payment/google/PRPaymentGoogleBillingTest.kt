/*
 * Tests PRPaymentGoogleBilling under Robolectric by stubbing BillingClient.newBuilder statically,
 * so the client the part builds while MainActivity is set up is the mock client. Each test plays
 * Google Play's side in one of two ways: it calls the listeners the part passed to startConnection
 * or queryProductDetailsAsync, or it stubs consume, acknowledge and purchase queries to answer at
 * once. Outcomes are read from the log lines the PRPaymentManager stub writes under its TAG. The
 * static stub must exist before the activity is built and must be closed after each test.
 */
package com.payment.google

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.ProductDetailsResponseListener
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResponseListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.renlanix.main.MainActivity
import com.rubyengine.PRPaymentManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Answers
import org.mockito.MockedStatic
import org.mockito.Mockito
import org.mockito.kotlin.any
import org.mockito.kotlin.argumentCaptor
import org.mockito.kotlin.doAnswer
import org.mockito.kotlin.doReturn
import org.mockito.kotlin.eq
import org.mockito.kotlin.mock
import org.mockito.kotlin.never
import org.mockito.kotlin.times
import org.mockito.kotlin.verify
import org.mockito.kotlin.whenever
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/** Google Play stands in here as a mocked BillingClient, which the part gets from BillingClient.newBuilder. */
@RunWith(RobolectricTestRunner::class)
class PRPaymentGoogleBillingTest {
    private val client: BillingClient = mock()
    private lateinit var billingClients: MockedStatic<BillingClient>
    private lateinit var activity: MainActivity
    private lateinit var part: PRPaymentGoogleBilling

    @Before
    fun startApp() {
        // RETURNS_SELF makes every setter the part chains return this same builder, so any chain
        // ends at build() and yields client.
        val builder: BillingClient.Builder = mock(defaultAnswer = Answers.RETURNS_SELF)
        whenever(builder.build()).thenReturn(client)
        billingClients = Mockito.mockStatic(BillingClient::class.java)
        billingClients.`when`<BillingClient.Builder> { BillingClient.newBuilder(any()) }.thenReturn(builder)
        // The activity is built only after the static stub is in place, so a client created during
        // setup is the mock.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        part = PRPaymentGoogleBilling.instance!!
    }

    @After
    fun closeMocks() {
        // Without closing, the next test's mockStatic of BillingClient on this thread would throw,
        // since Mockito allows one static mock per class and thread.
        billingClients.close()
    }

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    /**
     * These are the messages the PRPaymentManager stub logged, oldest first, so tests compare
     * whole sequences of callbacks.
     */
    private fun reported() = ShadowLog.getLogsForTag(PRPaymentManager.TAG).map { it.msg }

    /** Play answers the part's latest connection attempt. */
    private fun answerConnection(code: Int): BillingClientStateListener {
        val listener = argumentCaptor<BillingClientStateListener>()
        // atLeastOnce is used because the part may connect more than once, and lastValue is the
        // newest listener; it is returned so a test can report a disconnect on it.
        verify(client, Mockito.atLeastOnce()).startConnection(listener.capture())
        listener.lastValue.onBillingSetupFinished(result(code))
        return listener.lastValue
    }

    private fun productQueries() = argumentCaptor<QueryProductDetailsParams, ProductDetailsResponseListener>().also {
        // Capturing also verifies that a query was made, and lastValue gives the newest one.
        verify(client, Mockito.atLeastOnce()).queryProductDetailsAsync(it.first.capture(), it.second.capture())
    }

    private fun product(id: String, price: String?): ProductDetails {
        // A null price gives a product with no one-time offer and, like every product here, no
        // subscription offers.
        val offer: ProductDetails.OneTimePurchaseOfferDetails? =
            price?.let { p -> mock { on { formattedPrice } doReturn p } }
        return mock {
            on { productId } doReturn id
            on { name } doReturn "Name $id"
            on { oneTimePurchaseOfferDetails } doReturn offer
            on { subscriptionOfferDetails } doReturn null
            on { zza() } doReturn id // read by BillingFlowParams
        }
    }

    /**
     * Purchases differ only in state and acknowledgement, while product, order id and token are
     * fixed.
     */
    private fun purchase(state: Int, acknowledged: Boolean): Purchase = mock {
        on { purchaseState } doReturn state
        on { isAcknowledged } doReturn acknowledged
        on { products } doReturn listOf("gem")
        on { orderId } doReturn "GPA.1"
        on { purchaseToken } doReturn "token"
    }

    @Test
    fun connectionFollowsPlay() {
        assertFalse(part.isEnabled())
        answerConnection(BillingResponseCode.BILLING_UNAVAILABLE)
        assertFalse(part.startPayment("gem", "Gem", 0.99f))
        assertEquals(listOf("onPaymentFailed"), reported())
        verify(client, times(2)).startConnection(any()) // a refused payment tries to reconnect

        val connection = answerConnection(BillingResponseCode.OK)
        assertTrue(part.isEnabled())
        connection.onBillingServiceDisconnected()
        assertFalse(part.isEnabled())
        part.release()
        verify(client).endConnection()
    }

    @Test
    fun pricesOfOneTimeProductsAreReportedOnceConnected() {
        // Product ids joined by '|' that arrive before Play is connected are held, not queried,
        // until the connection below.
        part.CTestAllocHostPonyColor("gem|vip")
        verify(client, never()).queryProductDetailsAsync(any(), any())

        answerConnection(BillingResponseCode.OK)
        val query = productQueries()
        assertEquals(listOf("gem", "vip"), query.first.lastValue.zza()
            .filterIsInstance<QueryProductDetailsParams.Product>().map { it.zza() })
        query.second.lastValue.onProductDetailsResponse(
            result(BillingResponseCode.OK), listOf(product("gem", "$0.99"), product("vip", null))
        )
        // vip has no one-time offer, so only gem is reported, as id|name|formatted price.
        assertEquals(listOf("onPaymentProductInfo gem|Name gem|$0.99"), reported())
    }

    @Test
    fun paymentLaunchesPlayFlowOnlyForAKnownProduct() {
        answerConnection(BillingResponseCode.OK)
        // The payment is accepted once connected, and it then waits while gem's details are looked
        // up.
        assertTrue(part.startPaymentNew("gem", "Gem", "acc", 3, 7, 0.99f))
        assertFalse(part.startPayment("gem", "Gem", 0.99f)) // the first is still being looked up
        assertEquals(listOf("onPaymentFailed"), reported())

        productQueries().second.lastValue.onProductDetailsResponse(result(BillingResponseCode.OK), listOf(product("gem", "$0.99")))
        verify(client).launchBillingFlow(eq(activity), any())

        // Once the flow is launched, a new payment is accepted again, and an id with no details
        // fails only when Play's empty answer arrives.
        assertTrue(part.startPayment("nothing", "Nothing", 0.99f))
        productQueries().second.lastValue.onProductDetailsResponse(result(BillingResponseCode.OK), emptyList())
        assertEquals(listOf("onPaymentFailed", "onPaymentFailed"), reported())
    }

    @Test
    fun purchaseIsConsumedOrAcknowledgedAndReportedWithTheBuyer() {
        // consumeCode is a var read by the answer below, so later purchases can make consumption
        // fail.
        var consumeCode = BillingResponseCode.OK
        // Both stubs call the listener inside the call itself, so results are logged without
        // waiting.
        doAnswer { it.getArgument<ConsumeResponseListener>(1).onConsumeResponse(result(consumeCode), "token") }
            .whenever(client).consumeAsync(any(), any())
        doAnswer { it.getArgument<AcknowledgePurchaseResponseListener>(1).onAcknowledgePurchaseResponse(result(BillingResponseCode.OK)) }
            .whenever(client).acknowledgePurchase(any(), any())
        answerConnection(BillingResponseCode.OK)
        part.startPaymentNew("gem", "Gem", "acc", 3, 7, 0.99f)
        productQueries().second.lastValue.onProductDetailsResponse(result(BillingResponseCode.OK), listOf(product("gem", "$0.99")))

        val ok = result(BillingResponseCode.OK)
        part.onPurchasesUpdated(ok, mutableListOf(purchase(Purchase.PurchaseState.PURCHASED, false)))
        part.onPurchasesUpdated(ok, mutableListOf(purchase(Purchase.PurchaseState.PURCHASED, true)))
        // Over the two purchases acknowledgePurchase runs exactly once, yet both purchases are
        // reported as successes.
        verify(client).acknowledgePurchase(any(), any())
        // startPaymentNew got 3 then 7, and the message reads acc|7|3, so 7 lands in userID and 3
        // in zoneID; the extras are empty, and the second success keeps the same buyer.
        assertEquals(listOf("onPaymentSucceed gem|GPA.1|acc|7|3||", "onPaymentSucceed gem|GPA.1|acc|7|3||"), reported())

        ShadowLog.clear()
        consumeCode = BillingResponseCode.ERROR
        part.onPurchasesUpdated(ok, mutableListOf(purchase(Purchase.PurchaseState.PURCHASED, false)))
        part.onPurchasesUpdated(ok, mutableListOf(purchase(Purchase.PurchaseState.PENDING, false)))
        part.onPurchasesUpdated(ok, mutableListOf())
        part.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null)
        // A failed consume, a pending purchase, an empty list and a cancel each report one
        // failure.
        assertEquals(List(4) { "onPaymentFailed" }, reported())

        part.onPurchasesUpdated(result(BillingResponseCode.ITEM_ALREADY_OWNED), null)
        // An already-owned answer makes the part ask Play for the purchases it holds.
        verify(client).queryPurchasesAsync(any<QueryPurchasesParams>(), any())
    }

    @Test
    fun restoreHandsOnEachPurchasePlayHolds() {
        doAnswer { it.getArgument<ConsumeResponseListener>(1).onConsumeResponse(result(BillingResponseCode.OK), "token") }
            .whenever(client).consumeAsync(any(), any())
        doAnswer {
            it.getArgument<PurchasesResponseListener>(1).onQueryPurchasesResponse(
                result(BillingResponseCode.OK), listOf(purchase(Purchase.PurchaseState.PURCHASED, false))
            )
        }.whenever(client).queryPurchasesAsync(any<QueryPurchasesParams>(), any())

        // checkState queries Play with no connection answered first, and the one held purchase is
        // consumed and reported.
        part.checkState()
        // No payment was started, so the account is empty and userID and zoneID are both 0.
        assertEquals(listOf("onPaymentSucceed gem|GPA.1||0|0||"), reported())
    }
}
