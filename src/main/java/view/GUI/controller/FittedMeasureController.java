/*
 * Shows fitted and measured values as two scatter series on fixed axes and saves the chart as a
 * PNG or JPEG image. initData builds both series from parallel arrays of lists. saveData takes a
 * snapshot of the chart as it is drawn at that moment.
 */
package view.GUI.controller;

import functionLib.ParametersGUI;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.ScatterChart;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.scene.image.WritableImage;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

public class FittedMeasureController implements Initializable{

    @FXML
    private ScatterChart<Number, Number> sc;

    @FXML 
    private NumberAxis xAxis;

    @FXML
    private NumberAxis yAxis;

    @FXML
    private MenuItem saveData;

    @FXML
    protected void cancelAction(ActionEvent event) {
    	((Node)event.getSource()).getScene().getWindow().hide();
    }
    
    @FXML
	protected void saveData() {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Save Model");
		// The start folder is shared through ParametersGUI with the other file dialogs and is
		// updated after a save.
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		
	    FileChooser.ExtensionFilter extFilter1 = new FileChooser.ExtensionFilter("PNG (*.png)", "*.png");
	    fileChooser.getExtensionFilters().add(extFilter1);
	    fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("JPEG(*.jpeg)", "*.jpeg"));
	    File file = fileChooser.showSaveDialog(null);

		if(file != null) {
			ParametersGUI.lastDirectory = file.getParent();
	    	WritableImage writableImage = sc.snapshot(new SnapshotParameters(), null);
	    	// The format follows the chosen filter's description, not the extension of the typed
	    	// file name.
	    	if (fileChooser.getSelectedExtensionFilter().getDescription().contains("png")){
	    		try {
	    		    ImageIO.write(SwingFXUtils.fromFXImage(writableImage, null), "png", file);
	    		} catch (IOException e) {
	    			new Alert(Alert.AlertType.ERROR, "The image was not saved: " + e.getMessage()).showAndWait();
	    		}
	    	}
	    	else if (fileChooser.getSelectedExtensionFilter().getDescription().contains("jpeg")) {
	    		BufferedImage bufferedImageARGB = SwingFXUtils.fromFXImage(writableImage, null);
	    		// JPEG has no alpha channel, so the ARGB snapshot is drawn onto an RGB image of
	    		// the same size before it is written.
	    		BufferedImage bufferedImageRGB = new BufferedImage(bufferedImageARGB.getWidth(),bufferedImageARGB.getHeight(), BufferedImage.TYPE_INT_RGB);
	    		Graphics2D g2d = bufferedImageRGB.createGraphics();
	    		g2d.drawImage(bufferedImageARGB, 0, 0, null);
	    		try {
					ImageIO.write(bufferedImageRGB, "jpeg", file);
				} catch (IOException e) {
					e.printStackTrace();
					new Alert(Alert.AlertType.ERROR, "The image was not saved: " + e.getMessage()).showAndWait();
				}
	    		// Released after the write, whether or not the write failed.
	    		g2d.dispose();
	    	}
		}
	}
    
    /**
     * This plots fitted and measured values on shared axes. Each point's x is read as "i.j",
     * meaning list i, entry j, with every j written with as many digits as the largest. For
     * example, entry 4 of list 2 sits at 2.4, or at 2.04 when a list has entry 10.
     */
    public void initData(List<Double>[] bestFittedData, List<Double>[] measurementData){
    	// Only the measurement lists set the digit width; an empty list gives -1 and leaves
    	// largest at 0.
    	int largest = 0;
    	for (List<Double> l : measurementData)
    		largest = Math.max(largest, l.size() - 1);
    	// Ten to the power of the number of digits of the largest index: 9 gives 10, and 10 gives
    	// 100.
    	double scale = Math.pow(10, String.valueOf(largest).length());
    	// use fixed axis
		double simu_length=0, length=(bestFittedData.length-1) + (bestFittedData[bestFittedData.length-1].size()-1) / scale;
		xAxis.setLowerBound(0);
		xAxis.setUpperBound(length);
        xAxis.setTickUnit(0.1);    
        // The y axis is fixed to 0 to 1, so values outside that range fall off the plot.
        yAxis.setLowerBound(0);
        yAxis.setUpperBound(1);
        yAxis.setTickUnit(0.05);
        
		// With animation off, points appear at their places at once.
		sc.setAnimated(false);
		xAxis.setLabel("Pattern: <PBN index>.<set index>");
		yAxis.setLabel("Values");
		sc.setTitle("Fitted versus measured values plot");
		
		XYChart.Series series1 = new XYChart.Series();		
		series1.setName("Fitted");

        for (int i=0; i<bestFittedData.length;i++)
        	for (int j=0; j<bestFittedData[i].size();j++)
        	{
        		// Both series use the same formula, so fitted and measured entries with the same i
        		// and j share an x.
        		simu_length = i + j / scale;
        		series1.getData().add(new XYChart.Data(simu_length, bestFittedData[i].get(j)));
        	}
        
        XYChart.Series series2 = new XYChart.Series();	
		series2.setName("Measured");
		for (int i=0; i<measurementData.length;i++)
			for (int j=0; j<measurementData[i].size();j++)
			{
				simu_length = i + j / scale;
				series2.getData().add(new XYChart.Data(simu_length, measurementData[i].get(j)));
			}
        
        sc.getData().addAll(series1, series2);
        // CSS and layout are applied now instead of waiting for the next pulse.
        sc.applyCss();
        sc.layout(); 
    }

	public void initialize(URL location, ResourceBundle resources) {    
		
	}
}
