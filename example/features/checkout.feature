Feature: Checkout

  Scenario: Paying with a saved card
    Given a cart holding 2 items of 10.00
    When the customer pays with a saved card
    Then the order is confirmed
    And the cart is empty

  Scenario: Applying an expired coupon
    Given a cart holding 1 items of 50.00
    When the customer applies the coupon "SPRING10"
    Then the total is 45.00
    And the coupon is marked as used
