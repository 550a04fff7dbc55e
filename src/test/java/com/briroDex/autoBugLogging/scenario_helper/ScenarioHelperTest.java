package com.briroDex.autoBugLogging.scenario_helper;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.cucumber.core.cli.Main;
import io.cucumber.java.After;
import io.cucumber.java.Scenario;
import io.cucumber.java.en.And;
import io.cucumber.java.en.Given;
import io.cucumber.java.en.Then;
import io.cucumber.java.en.When;

import org.junit.jupiter.api.Test;

/**
 * Runs scenario_helper/checkout.feature with Cucumber's runner. This class is also its glue: the
 * steps below, and the hook that keeps what ScenarioHelper returned.
 */
public class ScenarioHelperTest {

    private static String steps;
    private static String expectedResult;
    private static Throwable error;

    @Test
    void readsStepsExpectedResultAndErrorOfAFailedScenario() {
        Main.run("--glue", "com.briroDex.autoBugLogging.scenario_helper", "--plugin", "progress",
                "classpath:scenario_helper/checkout.feature");

        assertEquals("a cart with 2 items \nthe customer pays \nthe order is confirmed \na receipt is sent \n", steps);
        assertEquals("the order is confirmed \na receipt is sent \n", expectedResult);
        assertEquals("order not confirmed", error.getMessage());
    }

    @Given("a cart with {int} items")
    public void aCartWithItems(int items) {
    }

    @When("the customer pays")
    public void theCustomerPays() {
    }

    @Then("the order is confirmed")
    public void theOrderIsConfirmed() {
        throw new AssertionError("order not confirmed");
    }

    @And("a receipt is sent")
    public void aReceiptIsSent() {
    }

    @After
    public void keepWhatScenarioHelperReturns(Scenario scenario) {
        steps = ScenarioHelper.getSteps(scenario);
        expectedResult = ScenarioHelper.getExpectedResult(scenario);
        error = ScenarioHelper.getError(scenario);
    }
}
