package shop;

import com.briroDex.autoBugLogging.jira_utils.JiraFileConfigReader;
import com.briroDex.autoBugLogging.jira_utils.JiraProvider;
import com.briroDex.autoBugLogging.log_handler.CustomLogHandler;
import com.briroDex.autoBugLogging.log_handler.LogHandler;
import com.briroDex.autoBugLogging.scenario_helper.ScenarioHelper;

import io.cucumber.java.After;
import io.cucumber.java.Scenario;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * The hook a suite writes: logs each failed scenario as a bug in Jira.
 */
public class BugLoggingHook {

    @After
    public void logFailedScenarioAsBug(Scenario scenario) throws IOException {
        LogHandler.Instance().Handler(CustomLogHandler.Instance());
        JiraProvider jira = new JiraProvider();
        // The Jira stand-in's /status stands for the application under test.
        String appStatusUrl = JiraFileConfigReader.getInstance().paramLookUp("JIRA_URL") + "/status";

        if (jira.checkEnvOfBugLogging(scenario.getStatus().name()) && scenario.isFailed()
                && jira.automatedBugLoggingConfig(appStatusUrl, scenario.getName())) {
            String description = "Steps:\n" + ScenarioHelper.getSteps(scenario)
                    + "\nExpected result:\n" + ScenarioHelper.getExpectedResult(scenario)
                    + "\nError:\n" + ScenarioHelper.getError(scenario);
            jira.createBugInJira(scenario.getName(), description, screenshot(), "failed-scenario.png");
        }
    }

    /**
     * The example has no browser, so it draws a plain image where a suite would take a screenshot.
     */
    private static byte[] screenshot() throws IOException {
        BufferedImage image = new BufferedImage(320, 200, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.RED);
        graphics.fillRect(20, 20, 280, 160);
        graphics.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
