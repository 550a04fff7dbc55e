/*
 * Pulls failure details out of a Cucumber Scenario by reflection. The private delegate field gives
 * the TestCaseState, and the error and the pickle steps are read from that. The step texts feed
 * getSteps and getExpectedResult. All three methods log a failure and return null or an empty
 * string instead of throwing.
 */
package com.briroDex.autoBugLogging.scenario_helper;

import com.briroDex.autoBugLogging.log_handler.LogHandler;

import io.cucumber.core.backend.TestCaseState;
import io.cucumber.java.Scenario;
import io.cucumber.plugin.event.PickleStepTestStep;
import io.cucumber.plugin.event.TestCase;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.apache.commons.lang3.reflect.MethodUtils;

public class ScenarioHelper {
    /**
     * Read once at class load. If Scenario has no delegate field this is null, and every call
     * lands in the catch blocks.
     */
    private static final Field field = FieldUtils.getField(Scenario.class, "delegate", true);
    private static Method getError;

    public static Throwable getError(final Scenario scenario) {
        try {
            final TestCaseState testCase = (TestCaseState) field.get(scenario);
            // The method is looked up on the first state's class and reused afterwards, so every
            // later state is assumed to share that class.
            if (getError == null) {
                getError = MethodUtils.getMatchingMethod(testCase.getClass(), "getError");
                getError.setAccessible(true);
            }
            return (Throwable) getError.invoke(testCase);
        } catch (final Exception e) {
            LogHandler.log.error("Exception on getting the error of failed scenario : " + e.getMessage());
            return null;
        }
    }

    private static List<PickleStepTestStep> listOfSteps(Scenario scenario) {
        try {
            TestCaseState testCaseState = (TestCaseState) field.get(scenario);
            Field fieldTestCase = testCaseState.getClass().getDeclaredField("testCase");
            fieldTestCase.setAccessible(true);
            TestCase testCase = (TestCase) fieldTestCase.get(testCaseState);
            // Keeps only Gherkin steps, dropping the other step kinds, in the order they appear in
            // the file.
            return testCase.getTestSteps().stream().filter(x -> x instanceof PickleStepTestStep)
                    .map(x -> (PickleStepTestStep) x).collect(Collectors.toList());
        }catch (final Exception e) {
            LogHandler.log.error("Exception on getting list of steps : " + e.getMessage());
            return Collections.emptyList();
        }
    }

    public static String getSteps(final Scenario scenario) {
        String stepTexts = "";
        try {
            for (PickleStepTestStep step : listOfSteps(scenario)) {
                // Each text ends with a space and a newline. For example, steps a and b give "a
                // \nb \n".
                stepTexts += step.getStep().getText() + " \n";
            }
        }catch (final Exception e){
            LogHandler.log.error("Exception on getting the step of failed scenario : " + e.getMessage());
        }
        return stepTexts;
    }

    public static String getExpectedResult(final Scenario scenario) {
        String expectedResult = "";
        try {
            // An empty list makes get(-1) throw, so the result stays empty.
            int numberOfSteps = listOfSteps(scenario).size();
            if (listOfSteps(scenario).get(numberOfSteps - 1).getStep().getKeyword().
                    contains("Then")){
                expectedResult = listOfSteps(scenario).get(numberOfSteps - 1).getStep().getText() + " \n";
            }
            else if (listOfSteps(scenario).get(numberOfSteps - 1).getStep().getKeyword().
                    contains("And")){
                // If several Then steps come before the trailing And, the last one wins. For
                // example, Then c followed by And d gives "c \nd \n": the Then text, then the
                // final step's text.
                for (PickleStepTestStep step : listOfSteps(scenario)) {
                    if(step.getStep().getKeyword().contains("Then")){
                        expectedResult = step.getStep().getText() + " \n".
                                concat(listOfSteps(scenario).get(numberOfSteps - 1).getStep().getText() + " \n");
                    }
                }
            }
        } catch (final Exception e) {
            LogHandler.log.error("Exception on getting expected result of a scenario based on Then step : " + e.getMessage());
        }
        return expectedResult;
    }
}
