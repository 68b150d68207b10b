/*
 * Shows a heat map of squared errors between fitted and measured data in a new window, with one
 * column per model and one row per observable, plus a legend. initData turns each error into a
 * percentage of the given fit and splits the range from 0 to the maximum into sixteen equal bands.
 * It colours each cell by its band, and drawLegend draws one swatch per band. initialize is empty,
 * so nothing appears until initData is called.
 */
package view.GUI.controller;

import java.net.URL;
import java.text.DecimalFormat;
import java.util.List;
import java.util.ResourceBundle;

import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

public class HeatMapController implements Initializable{
	private double width = 1230;
	private double height = 495;
	private int numColor = 16; // number of color
	/**
	 * Band k uses colors[k]; in-range values only reach indices 0 to 15.
	 */
	private Color[] colors ={Color.WHITE,Color.rgb(242, 242, 242),Color.rgb(226, 226, 226),Color.rgb(210, 210, 210),Color.rgb(194, 194, 194),Color.rgb(178, 178, 178),
			Color.rgb(162, 162, 162),Color.rgb(146, 146, 146),Color.rgb(130, 130, 130),Color.rgb(114, 114, 114),
			Color.rgb(98, 98, 98),Color.rgb(82, 82, 82),Color.rgb(66, 66, 66),Color.rgb(50, 50, 50),Color.rgb(34, 34, 34),Color.rgb(18, 18, 18),Color.rgb(2, 2, 2)};
	
	/**
	 * Both arrays need one entry per model, indexed alike, and each list needs at least
	 * measurementData[0].size() values; fit must be nonzero.
	 */
	public void initData(List<Double>[] bestFittedData, List<Double>[] measurementData, double fit){
		Stage stage = new Stage();
		GridPane grid = new GridPane();
		GridPane legend = new GridPane();
		GridPane main = new GridPane();
		stage.setTitle("HeatMap");
		
		
		// Calculate the fitness of every observation
		double[][] fits = new double[bestFittedData.length][measurementData[0].size()];    //store the proportion of every fitness
		double maxFit = 0;
		for(int i=0;i<bestFittedData.length;i++){
			for(int j=0;j<measurementData[0].size();j++){
				// get the fraction of every square error
				fits[i][j] = Math.pow(bestFittedData[i].get(j)-measurementData[i].get(j), 2)/fit *100;
				if(fits[i][j]>maxFit){
					maxFit = fits[i][j];
				}
			}
		}
		
		
		// With maxFit 32, each band is 2 wide and segments runs 0, 2, ..., 32; the legend labels
		// reuse these bounds.
		double distance = maxFit/numColor;  // length of every rectangle of legend
		double[] segments = new double[numColor+1];  // store when to change the color
		segments[0] = 0;
		for(int i=1; i<=numColor; i++){
			segments[i] = segments[i-1] + distance;
		}
		DecimalFormat df = new DecimalFormat();
		df.setMaximumFractionDigits(2);
		df.setMinimumFractionDigits(2);
		
		
		for(int i=-1;i<bestFittedData.length; i++){
			for(int j=-1;j<measurementData[0].size(); j++){
				Rectangle rec = null;
				if(j!=-1 && i!=-1){
					// Cells share the window minus 120 px for the legend and 35 px for the header
					// row; 2 models and 4 observables give cells of 370 by 115.
					rec = new Rectangle((width-120)/(bestFittedData.length+1),(height-35)/measurementData[i].size());
					grid.add(rec, i+1, j+1);
					rec.setStroke(Color.BLACK);
					grid.setGridLinesVisible(true);
					// The tiny offset keeps a value equal to maxFit in band 15 rather than 16. For
					// example, 5 with band width 2 gives (int)2.4999995 = 2.
					int index = (int)((fits[i][j]-0.000001)/distance);
					rec.setFill(colors[index]);
					Label label = new Label("\t\t"+df.format(fits[i][j])+"%");
					// Bands 8 and up are the darker shades, so their text is white.
					if(index >= 8){
						label.setTextFill(Color.WHITE);
					}else{
						label.setTextFill(Color.BLACK);
					}
					grid.add(label, i+1, j+1);
				}else{
					// Any position with i or j at -1 is a header: model titles go in row 0, and
					// observable labels go in column 0.
					rec = new Rectangle((width-120)/(bestFittedData.length+1),30);
					grid.add(rec, i+1, 0);
					rec.setStroke(Color.BLACK);
					rec.setFill(Color.LIGHTGRAY);
					grid.setGridLinesVisible(true);
					if(i==-1){
						grid.add(new Label("\tObservable/Model"), i+1, 0);
					}else{
						grid.add(new Label("\tModel "+String.valueOf(i+1)), i+1, 0);
					}
					if(j==-1){
						for(int m=0;m<measurementData[0].size();m++){
							grid.add(new Label("\tObservable "+String.valueOf(m+1)), 0, m+1);
						}
					}
					
				}
			}
		}
		
		
		
		for(int i=0;i<numColor;i++){
			legend.add(drawLegend(i), 0, i);
			Label l = new Label();
			l.setText("   "+df.format(segments[i])+"-"+df.format(segments[i+1])+"%\t\t");
			l.setTextAlignment(TextAlignment.RIGHT);
			if(i >= 8){
				l.setTextFill(Color.WHITE);
			}else{
				l.setTextFill(Color.BLACK);
			}
			legend.add(l, 0, i);
		}
		main.add(grid, 0, 0);
		legend.setPrefWidth(100);
		legend.setMaxWidth(100);
		main.add(legend, bestFittedData.length+1, 0);
        stage.setScene(new Scene(main, width, height));
        stage.show();
	}
	
	
	/**
	 * Clamps band indices past the array end to the darkest shade.
	 */
	public Rectangle drawLegend(int size){
		Rectangle rectangle = new Rectangle(150,30);
		if(size>=colors.length){
			size = colors.length -1;
		}
		rectangle.setStroke(Color.BLACK);
		rectangle.setFill(colors[size]);
		return rectangle;
	}


	
	/**
	 * Empty; initData does all setup.
	 */
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		
		
	}
}
