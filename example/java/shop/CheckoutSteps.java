package shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.cucumber.java.en.And;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import java.util.Map;

/**
 * Steps of the example suite, against a small in-memory shop whose only coupon has expired.
 */
public class CheckoutSteps {

    private static final Map<String, Boolean> COUPON_EXPIRED = Map.of("SPRING10", true);

    private int items;
    private double total;
    private boolean paid;
    private boolean couponUsed;

    @Given("a cart holding {int} items of {double}")
    public void aCartHolding(int count, double price) {
        items = count;
        total = count * price;
    }

    @When("the customer pays with a saved card")
    public void theCustomerPays() {
        paid = true;
        items = 0;
    }

    @When("the customer applies the coupon {string}")
    public void theCustomerAppliesTheCoupon(String coupon) {
        if (!COUPON_EXPIRED.getOrDefault(coupon, true)) {
            total = total * 0.9;
            couponUsed = true;
        }
    }

    @Then("the order is confirmed")
    public void theOrderIsConfirmed() {
        assertTrue(paid, "order not confirmed");
    }

    @Then("the total is {double}")
    public void theTotalIs(double expected) {
        assertEquals(expected, total, 0.001, "cart total");
    }

    @And("the cart is empty")
    public void theCartIsEmpty() {
        assertEquals(0, items);
    }

    @And("the coupon is marked as used")
    public void theCouponIsMarkedAsUsed() {
        assertTrue(couponUsed, "coupon not used");
    }
}
