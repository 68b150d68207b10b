/*
 * Runs a one-parameter sensitivity sweep of a network's fit score and plots the result. initData
 * fills the node and function choice boxes from the PBN held by AssaGUI, and the table collects
 * the network files to score. calculate checks the number fields, hides the dialog and starts
 * TS_Task on a daemon thread. The task moves the chosen function's selection probability in fixed
 * steps and rescales the node's other probabilities so their total stays the same. It scores each
 * vector with PBNFitnessFunction against the property file and opens a line chart. GUI changes
 * from the task go through Platform.runLater, and both of its exit paths return the main window to
 * Ready.
 */
package view.GUI.controller;

import PBN.BDDPBN;
import PBN.BitSetPBNIO;
import PBN.PBN_2;

import functionLib.ParametersGUI;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.paint.Color;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import garviZa.PBNFitnessFunction;

import parser.Model;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

public class FitScoreSensitivityController {

	/**
	 * Taken from the main controller in initData; the task writes file-load and setup errors here.
	 */
	private AssaLog assalog;
	
    @FXML
    private TableView<PBNFile> PBNFiles;
    
    @FXML
    private TextField property;
    
    @FXML
    private TextField txtNumberCores;
    
    @FXML
    private TextField step;
    
    @FXML
    private TextField txtPrecision;

    @FXML
    private TextField txtConfidence;
    
    @FXML
    private CheckBox cbParallel;
    
    private MainGUIController mainGUIController; 
    
    @FXML
    private ChoiceBox<String> node;

    @FXML
    private ChoiceBox<String> firstOrMean;

    @FXML
    private ChoiceBox<String> selectionProbability;

    /**
     * Set from AssaGUI in initData; each getCij() entry holds one node's function selection
     * probabilities, read by the choice boxes and by the task.
     */
    private PBN_2 pbn;
    
    /**
     * Created on the first calculate and reused after that; each run still gets a new Thread.
     */
    private TS_Task ts_task;
    
    /**
     * One sweep, run off the FX thread; it reads the dialog's controls and pbn from the enclosing
     * controller.
     */
    class TS_Task implements Runnable {
        ActionEvent e=null;
        private MainGUIController mainGUIController;
        
        public TS_Task(ActionEvent e, MainGUIController mainGUIController) {
        	this.e = e;
        	this.mainGUIController = mainGUIController;
        }

        public void setE(ActionEvent e) {
            this.e = e;
        }
        
        @Override
        public void run() {

            // Marks the main window busy; the matching reset is queued on each exit path below.
            Platform.runLater(()-> {
    			mainGUIController.disableFunction();
    	    	mainGUIController.getCircle().setFill(Color.RED);
    	    	mainGUIController.getStatus().setText(" Running..");
    	    });
            
            final int nodeIndex = node.getSelectionModel().selectedIndexProperty().intValue();
            final int selection = selectionProbability.getSelectionModel().selectedIndexProperty().intValue();
            final String title = "Fit Score for Function " + selection + " of Node " + node.getItems().get(nodeIndex);
            
            // calculate the number of plots required
            // step is the probability variation gap; control the resolution
            int num = 0;           
            double step_length = Double.parseDouble(step.getText());
            
            // prepare the fit score plots
            final NumberAxis xAxis = new NumberAxis();
            final NumberAxis yAxis = new NumberAxis();
            final LineChart<Number,Number> lineChart = new LineChart<Number,Number>(xAxis,yAxis);
            lineChart.setTitle(title);

            // prepare all possible probability distributions
            double[] p = pbn.getCij().get(node.getSelectionModel().selectedIndexProperty().intValue());
            double pToManipulate = p[selection];
            double dif=0;
            double original_p = pToManipulate;
            xAxis.setLabel("selection probability with step " + step_length + ", original value is " + pToManipulate);
            yAxis.setLabel("Fit Score"); 
            ArrayList<Double> steps = new ArrayList<Double>();
            // steps[0] is the original value, so row 0 of probabilities and the first chart point
            // are the unchanged network.
            steps.add(original_p);
            
            // decrease the selection probability
            while (pToManipulate-step_length>=0)
            {
            	// Steps down while the value stays at or above 0, e.g. 0.5 with step 0.2 adds 0.3
            	// and about 0.1, with floating-point error in the last digits.
            	pToManipulate-=step_length;
            	steps.add(pToManipulate);
            }
            // Restored because the rescaling below measures each step's change from the original
            // value.
            pToManipulate = original_p;
            
            // increase the selection probability
            while (original_p+step_length<=1)
            {
            	// Steps up while the value stays at or below 1; these values come after the lower
            	// ones, so steps is not sorted by value.
            	original_p+=step_length;
            	steps.add(original_p);
            }

            // sum of the other selection probabilities, used to rescale them proportionally
            for (int i=0; i<p.length;i++)
            	if (i!=selection)
            		dif+=p[i];
            
            // generate all the parameter values
            double probabilities[][];
            // Each row keeps only the first p.length-1 probabilities, the width declared to the
            // fitness function below.
            probabilities = new double[steps.size()][p.length-1];
			for (int i=0; i<p.length-1; i++)
				probabilities[0][i] = p[i];
            
			// Each other probability is scaled by 1 - (new - original)/dif, so the node's total is
			// unchanged: with p = {0.5, 0.3, 0.2}, function 0 and new value 0.4, dif is 0.5 and
			// the factor 1.2 gives 0.36 and 0.24, which sum with 0.4 to 1; only 0.4 and 0.36 are
			// stored.
			for (int i=1; i<steps.size(); i++)
				for (int j=0; j<p.length-1; j++)
				{
					if (j==selection)
						probabilities[i][j] = steps.get(i);
					else
						probabilities[i][j] = p[j] - (steps.get(i) - pToManipulate)/dif * p[j];
				}
			
            // One fit score per row, so num equals steps.size().
            num = probabilities.length;
            
            // collect the perturbed PBN files
            final XYChart.Series series = new XYChart.Series();
            String[] files_array=null; 
            ObservableList<PBNFile> files2;
            files2 = PBNFiles.getItems();
    		if (files2!=null)
    		{
    	    	files_array = new String[files2.size()];
    	    	for (int i=0;i<files2.size();i++)
    	    	{
    	    		files_array[i] = files2.get(i).getFilePath();
    	    	}
    		}
    		
    		// The number fields were already parsed once in calculate.
    		String property_file = property.getText();
    		double precision = Double.parseDouble(txtPrecision.getText());
        	double confidence = Double.parseDouble(txtConfidence.getText());

            List<PBN_2> pbns = new ArrayList<PBN_2>();

        	// prepare data for calculation
            BitSetPBNIO io = new BitSetPBNIO(assalog);
	        // A file that fails to load is skipped with an error in the log, so pbns may hold
	        // fewer entries than the table.
	        for (int i=0; i<files_array.length; i++)
			{
				try
				{
					PBN_2 pbn = io.loadPBN(files_array[i]);
					pbns.add(pbn);
				}
				catch(Exception ex)
				{
					 ex.printStackTrace();
					 assalog.println("Error: " + files_array[i] + " is left out: " + ex.getMessage());
				}
			}
            
            // pbn fitness function
            PBNFitnessFunction fitness = new PBNFitnessFunction(assalog);
            fitness.setEvaluateMethod(0);
            fitness.setPBNs(pbns);
    		List<int[]> parameterIndices = new ArrayList<int[]>();
			// A single parameter block: node nodeIndex with p.length-1 values, matching each
			// probabilities row.
			parameterIndices.add(new int[]{nodeIndex, p.length-1});
    		fitness.setParameterIndices(parameterIndices);
			// Without the measurements or the simulation settings there is no fit score: the
			// error goes to the log and the run ends.
			try {
				fitness.setProperties(property_file);
				fitness.setSimulationMethod(precision, confidence, 0, 0);
			} catch (Exception e2) {
				e2.printStackTrace();
				assalog.println("Error: " + e2.getMessage());
				Platform.runLater(()-> {
					mainGUIController.enableFunction();
					mainGUIController.getCircle().setFill(Color.GREENYELLOW);
					mainGUIController.getStatus().setText(" Ready");
					mainGUIController.btnCancel.setVisible(false);
				});
				return;
			} 
			// Scores are minimized, so lower points on the plot mean a closer fit.
			fitness.setMaximize(false);
			
			// evaluate the fit scores
            for (int i=0; i<num;i++)
            {
            	// Evaluation runs here on the worker thread; the series is attached to the chart
            	// only on the FX thread below.
            	series.getData().add(new XYChart.Data(steps.get(i), fitness.evaluate(probabilities[i])));            	
            }
            
            // show a window with the fit score plot
            Platform.runLater(()-> {
            	Stage stage = new Stage();
                stage.setTitle(title);
                
                series.setName("Function " + selection);
                // A JavaFX line chart orders points by x by default, so the unsorted steps still
                // draw as one left-to-right curve.
                lineChart.getData().add(series);
                Scene scene  = new Scene(lineChart,800,600);
                stage.setScene(scene);
                stage.show();
            });      
            
            // back to ready
            Platform.runLater(()-> {
    			// Queued after the chart window, so Ready follows the plot; it also hides the
    			// cancel button that calculate showed.
    			mainGUIController.enableFunction();
    	    	mainGUIController.getCircle().setFill(Color.GREENYELLOW);
    	    	mainGUIController.getStatus().setText(" Ready");
    	    	mainGUIController.btnCancel.setVisible(false);
    	    });
        }       
    }
    
    /**
     * Must run before the dialog is used, since it sets the main controller, log and pbn that
     * calculate and the task read. Node labels are model names for a BDDPBN and plain indices
     * otherwise, and the function list starts with node 0.
     */
    public void initData(MainGUIController mainGUIController) {
    	this.mainGUIController = mainGUIController;
    	assalog = mainGUIController.getAssaLog();
    	
		firstOrMean.getItems().add("First");
		firstOrMean.getItems().add("Mean");
		firstOrMean.getSelectionModel().select(0);
		
    	pbn = AssaGUI.getInstance().getPBN();
    	Model model = null;
    	if (pbn instanceof BDDPBN) {
    		// Get model
    		model = pbn.getModel();
    		
    		List<String> names = model.getNames();
    		for (int i = 0; i < pbn.getN(); i++)
    			node.getItems().add(names.get(i)); 
    	}
    	else {
    		for (int i = 0; i < pbn.getN(); i++)
    			node.getItems().add(i + ""); 
    	}
 		node.getSelectionModel().select(0);
 		
 		for (int i = 0; i < pbn.getCij().get(0).length; i++) {
			// Each label shows the probability to at most three decimals, e.g. 0.33333 as 0.333; a
			// label's position in the list is the function index the task uses.
			String p_str = "Function " + i + " c(i,j) " + new DecimalFormat("#.###").format(pbn.getCij().get(0)[i]);
			selectionProbability.getItems().add(p_str);
 		}
 		selectionProbability.getSelectionModel().select(0);
 		
 		// Rebuilds the function list on every node change and selects function 0, so the selected
 		// index refers to the current node.
 		node.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
 			 public void changed(ObservableValue ov, Number o, Number _new) {
 				nodeChanged(o, _new);
 			}
 			
 			@FXML
 			private void nodeChanged(Number old, Number _new) {
 				// Empties the list before it is refilled with the new node's functions.
 				for (int i = 0; i < pbn.getCij().get((Integer) old).length; i++) {
 					selectionProbability.getSelectionModel().clearSelection();
 					selectionProbability.getItems().clear();
 				}
 				
 				for (int i = 0; i < pbn.getCij().get((Integer) _new).length; i++)
 					selectionProbability.getItems().add("Function " + i + " c(i,j) " + new DecimalFormat("#.###").format(pbn.getCij().get((Integer) _new)[i]));
 				selectionProbability.getSelectionModel().select(0);
 			}
		});
    }
    
    @FXML
	protected void loadPBNFile(ActionEvent event) {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Perturbed PBN File");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		ObservableList<PBNFile> files = PBNFiles.getItems();
		
		List<File> selectedFile = fileChooser.showOpenMultipleDialog(((Node)event.getSource()).getScene().getWindow());
		try {
			if(selectedFile != null){
				// The next dialog opens in the folder of the last chosen file; every chosen file
				// is appended, even one already in the table.
				ParametersGUI.lastDirectory = selectedFile.get(selectedFile.size() - 1).getParent();
				for (File f:selectedFile)
			    	files.add(new PBNFile(f.getAbsolutePath(), f.getName()));
			} 
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
    
    @FXML
	protected void removePBNFile(ActionEvent event) {
    	TableView.TableViewSelectionModel<PBNFile> selection = PBNFiles.getSelectionModel();
		ObservableList<TablePosition> posList = selection.getSelectedCells();
		ObservableList<PBNFile> files = PBNFiles.getItems();
		
		if (posList!=null)
		for (int i=0; i<posList.size();i++)
		{
			TablePosition pos = posList.get(i);
			files.remove(pos.getRow());
		}
	}
    
    @FXML
	protected void loadPropertyFile(ActionEvent event) {
		final FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Property File");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		File selectedFile = fileChooser.showOpenDialog(((Node)event.getSource()).getScene().getWindow());
		try {
			if(selectedFile != null){
				// The folder is shared through ParametersGUI with the other file dialogs.
				ParametersGUI.lastDirectory = selectedFile.getParent();
				property.setText(selectedFile.getAbsolutePath());
			} 
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
    
    @FXML
	protected void setParallel(ActionEvent e) {
		if (cbParallel.isSelected()) {
			txtNumberCores.setDisable(false);
			// When parallel is switched on, the field is filled with the number of available
			// processors; otherwise it is disabled.
			int cores = Runtime.getRuntime().availableProcessors();
			txtNumberCores.setText(cores + "");
		}
		else {
			txtNumberCores.setDisable(true);
		}
	}   

    @FXML
    protected void calculate(ActionEvent e) throws Exception{ 
      try {
    	  // A bad number shows the Format Error below before the dialog hides, not on the worker
    	  // thread.
    	  Double.parseDouble(step.getText());
    	  Double.parseDouble(txtPrecision.getText());
    	  Double.parseDouble(txtConfidence.getText());
    	  ((Node)e.getSource()).getScene().getWindow().hide();
    	  
		  // The task object is reused with the latest event; only the thread is new on each run.
		  if (ts_task==null)
			  ts_task = new TS_Task(e, mainGUIController);
		  else
			  ts_task.setE(e);
		    
		  // Stored in AssaGUI so the main window can reach the running thread; as a daemon it does
		  // not keep the JVM alive on exit.
		  AssaGUI.getInstance().setTask(new Thread(ts_task));
		  // Shown while the task runs; the task hides it again when it ends.
		  mainGUIController.btnCancel.setVisible(true);
		  AssaGUI.getInstance().getTask().setDaemon(true);
		  AssaGUI.getInstance().getTask().start();
      }
      catch (NumberFormatException ex){
    	// Reached only if one of the three fields failed to parse, and then the dialog is still
    	// open.
    	Alert alert = new Alert(Alert.AlertType.ERROR);
      	alert.setTitle("Format Error"); 
      	alert.setHeaderText("Error. Wrong input.");
      	alert.setContentText("Please fill out all fields correctly");
      	alert.showAndWait();
      }
    }

    
    @FXML
    protected void cancelAction(ActionEvent event) {    
    	((Node)event.getSource()).getScene().getWindow().hide();
    }
}
