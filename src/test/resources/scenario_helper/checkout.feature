Feature: Checkout

  Scenario: Paying for a cart
    Given a cart with 2 items
    When the customer pays
    Then the order is confirmed
    And a receipt is sent
