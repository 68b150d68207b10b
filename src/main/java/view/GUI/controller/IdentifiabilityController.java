/*
 * Runs a one-parameter profile likelihood over a probabilistic Boolean network. The user picks a
 * node, one of its function selection probabilities, a step and some perturbed network files.
 * initData must run first, since it stores the main controller and the log and fills the choice
 * boxes from the network held by AssaGUI. calculate checks the numeric fields, hides the dialog
 * and starts the reused TS_Task on a daemon thread. The task sweeps the probability, writes each
 * setting into every loaded network, runs the chosen estimator and charts the scaled fitness
 * through Platform.runLater.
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

import garviZa.Estimate;
import garviZa.differentialEvolution.DifferentialEvolutionEstimate;
import garviZa.particleSwarm.estiPBN.ParticleSwarmEstimate;

import parser.Model;

import userInterface.AssaLog;

import view.GUI.etc.AssaGUI;

public class IdentifiabilityController{
	private AssaLog assalog;
	
	@FXML 
	private TableView<PBNFile> PBNFiles;
	@FXML 
	private TextField property,txtNumberCores;
	@FXML 
	private TextField step,txtPrecision, txtConfidence;
	@FXML
	private TextField parameters,txtIterations, txtParticles ;	
	@FXML
	private CheckBox cbParallel,cbStartPolicy,cbAdaptiveUpdate;
	@FXML
	private ChoiceBox<String> cbMethod;
	
	private MainGUIController mainGUIController;
	@FXML
	private ChoiceBox<String> node;
	@FXML
	private ChoiceBox<String> firstOrMean;
	@FXML
	private ChoiceBox<String> selectionProbability;

	/**
	 * Taken from AssaGUI in initData; its per-node probabilities fill the function list and seed
	 * the sweep.
	 */
	private PBN_2 pbn;
	private int type;
	private String[] PEMethods = {"Particle Swarm", "Differential Evolution"};
	/**
	 * Created on the first calculate and reused afterwards, with only its event replaced.
	 */
	private TS_Task ts_task;
	
	
	/**
	 * One profile-likelihood run, executed on a background thread; it reads the dialog's controls
	 * directly.
	 */
	class TS_Task implements Runnable{
		ActionEvent e;
		private MainGUIController mainGUIController;
		public TS_Task(ActionEvent e, MainGUIController mainGUIController){
			this.e = e;	
			this.mainGUIController = mainGUIController;
		}
		
		public void setE(ActionEvent e) {
			this.e = e;
		}
		
		@Override
		public void run() {
			
			
			
			
			// Locks the main window and shows the busy state before the long computation starts.
			Platform.runLater(()->{
				mainGUIController.disableFunction();
				mainGUIController.getCircle().setFill(Color.RED);
				mainGUIController.getStatus().setText(" Running..");
			});
			
			
			
			
			
			int n = node.getSelectionModel().selectedIndexProperty().intValue();
			int selection = selectionProbability.getSelectionModel().selectedIndexProperty().intValue();
			String title = "One-parameter profile likelihodd w.r.t. selection probability of function "+selection+" of Node "+node.getItems().get(n);
			double stepLength = Double.parseDouble(step.getText());
			
			final NumberAxis xAxis = new NumberAxis();
			final NumberAxis yAxis = new NumberAxis();
			final LineChart<Number,Number> lineChart =  new LineChart<Number,Number>(xAxis,yAxis);
			lineChart.setTitle(title);
			
			// Probabilities of the chosen node's functions; the sweep varies entry selection and
			// derives the rest from these.
			double[] initialValues = pbn.getCij().get(node.getSelectionModel().selectedIndexProperty().intValue());
			double manipulateValue = initialValues[selection]; // 需要操作的,运行完后会变为原初始值
			double sum = 0;
			double originalValue = manipulateValue;
			xAxis.setLabel("Selection probability with step "+stepLength+", original value is "+manipulateValue);
			yAxis.setLabel("Profile likelihood");
			
			
			// collect all step values, starting with the original value
			ArrayList<Double> steps =new ArrayList<Double>();
			// For example, original 0.5 with step 0.25 gives steps 0.5, 0.25, 0.0, 0.75, 1.0.
			// Every value stays within [0, 1], and index 0 is the unchanged setting.
			steps.add(originalValue);
			// under original value
			while(manipulateValue-stepLength>=0){
				manipulateValue-=stepLength;
				steps.add(manipulateValue);
			}
			// up original value
			manipulateValue = originalValue;
			// manipulateValue keeps the original value from here on for the rescaling below, while
			// this upward walk advances originalValue.
			while(originalValue+stepLength<=1){
				originalValue+=stepLength;
				steps.add(originalValue);
			}
			

			// calculate the sum of all c(i,j) except c(i,k)
			for(int i=0;i<initialValues.length;i++){
				if(i != selection){
					sum += initialValues[i];
				}
			}
			double[][] fittedValues = new double[steps.size()][initialValues.length];
			// the first row holds the initial values
			for(int col = 0; col<initialValues.length; col++){
				fittedValues[0][col] = initialValues[col];
			}		
			// remaining rows: the selected function takes the step value, the others are rescaled by their share of the sum
			for(int j = 1; j<steps.size();j++){
				for(int k = 0; k<initialValues.length; k++){
					// The other probabilities shrink or grow in proportion to their share of sum,
					// so a row that summed to 1 still does. For example, c = [0.5, 0.3, 0.2],
					// selection 0 and step 0.75 give sum 0.5, then 0.3 - 0.25/0.5*0.3 = 0.15 and
					// 0.1, for a total of 1.
					if(k==selection){
						fittedValues[j][k] = steps.get(j);
					}else{
						// divided by sum and modify it
						fittedValues[j][k] = initialValues[k] - (steps.get(j)-manipulateValue)/sum * initialValues[k];
					}
				}
			}
			
			
			
			// initialize parameter to execute the method
			XYChart.Series series = new XYChart.Series();

			String[] fileNames = null;
			ObservableList<PBNFile> data = PBNFiles.getItems();
			if(data!=null){
				fileNames = new String[data.size()];
				for(int i=0;i<data.size();i++){
					fileNames[i] = data.get(i).getFilePath();
				}
			}
			
			int PE_measurement = 0;
			// Mean gives measurement mode 1, First gives mode 0.
			if(firstOrMean.getValue().equalsIgnoreCase("Mean")){
				PE_measurement = 1;
			}
			
			Estimate est;
			if(cbMethod.getValue().equalsIgnoreCase("Differential Evolution")){
				est = new DifferentialEvolutionEstimate(assalog,type,PE_measurement);
			}else{
				est = new ParticleSwarmEstimate(assalog, type, PE_measurement);
			}
			// simulationMethod and evaluateMethod are fixed; m is read only when parallel is
			// ticked, and a ticked start policy switches startPoint from 1 to 0.
			int simulationMethod = 3;
			int m = 0;
			boolean parallel = false;
			boolean adaptive = false;
			int evaluateMethod = 0;
			int numberParticles = 10;
			int numberIterations = 50;
			int startPoint = 1;
			if(cbParallel.isSelected()){
				parallel = true;
				m = Integer.parseInt(txtNumberCores.getText());
			}
			if (cbStartPolicy.isSelected()) {
				startPoint = 0;
			}
			if (cbAdaptiveUpdate.isSelected()) {
				adaptive = true;
			}
			
			String parameterFile = parameters.getText();
			String propertyFile = property.getText();
			double precision = Double.parseDouble(txtPrecision.getText());
			double confidence = Double.parseDouble(txtConfidence.getText());
			
			// ParticleSwarm parameters
			numberIterations = Integer.parseInt(txtIterations.getText());
			// calculate parsed these fields before starting the thread, so a format error is
			// reported there, not here.
			numberParticles = Integer.parseInt(txtParticles.getText());
			
			// load all Files
			List<PBN_2> pbns = new ArrayList<PBN_2>();
			BitSetPBNIO io = new BitSetPBNIO(assalog);
			for(int i=0;i<fileNames.length;i++){
				try {
					// A file that fails to load is skipped with an error in the log, and the
					// estimate then runs on the remaining networks.
					PBN_2 pbn = io.loadPBN(fileNames[i]);
					pbns.add(pbn);
				} catch (Exception e) {
					e.printStackTrace();
					assalog.println("Error: " + fileNames[i] + " is left out: " + e.getMessage());
				}
			}
			
			List<int[]> parameterIndices = new ArrayList<int[]>();
			parameterIndices.add(new int[]{n,initialValues.length-1});
			// start calculation of different c(i,j), c(i,j) will different and c(i,k) will transfer with sum
			double fitness = 0;
			for(int s=0; s<fittedValues.length; s++){
				// apply the fitted values to every loaded PBN
				for(PBN_2 localPBN: pbns){
					// Row s is written into the array getCij returns for the chosen node of each
					// loaded network before the estimate runs.
					double[] localCij = localPBN.getCij().get(node.getSelectionModel().selectedIndexProperty().intValue());
					for(int c=0;c<fittedValues[s].length;c++){
						localCij[c] = fittedValues[s][c];
					}
				}
				// calculate and add to series				
				try {
					fitness = est.run(pbns, parameterFile, propertyFile, precision, confidence, simulationMethod, m, parallel, evaluateMethod, numberParticles, numberIterations, startPoint, adaptive);
					// The result is scaled by rows times columns of the estimator's measurement
					// data, read after run. For example, 0.02 with 3 lists of 10 values gives 0.6.
					fitness = fitness * est.getMeasurementData().length * est.getMeasurementData()[0].size();
				} catch (Exception e) {
					e.printStackTrace();
					// a step whose estimate fails gets no point
					assalog.println("Error: " + e.getMessage());
					continue;
				}
				// Points are added in step order: the original value, then the descending steps,
				// then the ascending steps.
				series.getData().add(new XYChart.Data(steps.get(s), fitness));
			}
			
			
			
			
			// The chart is built into a window on the JavaFX thread, since the worker thread must
			// not touch the scene graph.
			Platform.runLater(()->{
				Stage stage = new Stage();
				stage.setTitle(title);
				series.setName("Function "+selection);
				lineChart.getData().add(series);
				Scene scene  = new Scene(lineChart,800,600);
				stage.setScene(scene);
				stage.show();
			  });
			
			
			
			
			
			// Queued after the chart, so the ready state returns once the chart window is set up.
			Platform.runLater(()->{
				mainGUIController.enableFunction();
				mainGUIController.getCircle().setFill(Color.GREENYELLOW);
				mainGUIController.getStatus().setText(" Ready");
				mainGUIController.btnCancel.setVisible(false);
			});
			
		}
		
	}
	
	
	
	
	public void initData(MainGUIController mainGUIController) {
		this.mainGUIController = mainGUIController;
		this.assalog = mainGUIController.getAssaLog();
		
		for(String method:PEMethods){
			cbMethod.getItems().add(method);	
		}
		cbMethod.getSelectionModel().select(0);
		firstOrMean.getItems().add("First");
		firstOrMean.getItems().add("Mean");
		firstOrMean.getSelectionModel().select(0);
		
		// initialize choice box of node and function
		pbn = AssaGUI.getInstance().getPBN();
		Model model = null;
		// Node names come from the parsed model only for a BDDPBN; other networks list nodes by
		// index.
		if (pbn instanceof BDDPBN) {
			model = pbn.getModel();
			List<String> names = model.getNames();		
			for (int i = 0; i < pbn.getN(); i++) {
				this.node.getItems().add(names.get(i));
			}
		}else{
			for (int i = 0; i < pbn.getN(); i++) {
				this.node.getItems().add(i + "");
			}
		}
		this.node.getSelectionModel().select(0);
		
		// The function list starts with node 0, matching the node selected above, and shows each
		// probability to three decimals.
		for (int i = 0; i < pbn.getCij().get(0).length; i++) {
			String str = "Function " + i+" c(i,j) "+new DecimalFormat("#.###").format(pbn.getCij().get(0)[i]);
			this.selectionProbability.getItems().add(str);
		}
		this.selectionProbability.getSelectionModel().select(0);
		
		// Choosing another node rebuilds the function list from that node's probabilities and
		// selects its first entry.
		this.node.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue ov, Number value, Number new_value) {
				nodeChanged(value, new_value);
			}

			@FXML
			private void nodeChanged(Number value, Number new_value) {
				for (int i = 0; i < pbn.getCij().get((Integer) value).length; i++) {
					selectionProbability.getSelectionModel().clearSelection();
					selectionProbability.getItems().clear();
				}
				for(int i=0; i<pbn.getCij().get((Integer) new_value).length; i++){
						selectionProbability.getItems().add("Function " + i+" c(i,j) "+new DecimalFormat("#.###").format(pbn.getCij().get((Integer)new_value)[i]));
				}
				selectionProbability.getSelectionModel().select(0);
			}
		});
		
	}
	

	@FXML
	protected void loadPBNFile(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Perturbed PBN File");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		ObservableList<PBNFile> data = PBNFiles.getItems();
		
		// Several files can be picked at once; the folder of the last one becomes the start folder
		// for the next dialog.
		List<File> selectedFile = fileChooser.showOpenMultipleDialog(((Node) e.getSource()).getScene().getWindow());

		try {
			if (selectedFile != null) {
				ParametersGUI.lastDirectory = selectedFile.get(selectedFile.size() - 1).getParent();
				for(File f : selectedFile) {
					data.add(new PBNFile(f.getAbsolutePath(), f.getName()));
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	@FXML
	protected void removePBNFile(ActionEvent e) {
		TableView.TableViewSelectionModel<PBNFile> selectionModel = PBNFiles.getSelectionModel();
		ObservableList<TablePosition> selectedCells = selectionModel.getSelectedCells();
		ObservableList<PBNFile> data = PBNFiles.getItems();
		
		if(selectedCells != null) {
			for(int i = 0; i < selectedCells.size(); i++) {
				TablePosition tablePosition = selectedCells.get(i);
				// Removes by each selected cell's row index, in the order the cells are listed.
				data.remove(tablePosition.getRow());
			}
		}
	}
	
	@FXML
	protected void loadPropertyFile(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Property File");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		File selectedFile = fileChooser.showOpenDialog(((Node) e.getSource()).getScene().getWindow());

		try {
			if (selectedFile != null) {
				ParametersGUI.lastDirectory = selectedFile.getParent();
				property.setText(selectedFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@FXML
	protected void loadParameterFile(ActionEvent e) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle("Load Parameter File");
		fileChooser.setInitialDirectory(new File(ParametersGUI.lastDirectory));
		File selectedFile = fileChooser.showOpenDialog(((Node) e.getSource()).getScene().getWindow());

		try {
			// Stores the chosen absolute path and remembers its folder for the next dialog.
			if (selectedFile != null) {
				ParametersGUI.lastDirectory = selectedFile.getParent();
				parameters.setText(selectedFile.getAbsolutePath());
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@FXML
	protected void setParallel(ActionEvent e){
		if(cbParallel.isSelected()){
			// Ticking prefills the core count with the processors the JVM reports. Unticking only
			// disables the field, and run then ignores it.
			txtNumberCores.setDisable(false);
			int cores = Runtime.getRuntime().availableProcessors();
			txtNumberCores.setText(""+cores);
		}else{
			txtNumberCores.setDisable(true);
		}
		
	}
	
	@FXML
	protected void calculate(ActionEvent e) throws Exception{
		try{
			// A bad number shows the Format Error below before the dialog hides, not on the worker
			// thread.
			Double.parseDouble(step.getText());
			Double.parseDouble(txtPrecision.getText());
			Double.parseDouble(txtConfidence.getText());
			Integer.parseInt(txtIterations.getText());
			Integer.parseInt(txtParticles.getText());
			if (cbParallel.isSelected()) {
				Integer.parseInt(txtNumberCores.getText());
			}
			((Node) e.getSource()).getScene().getWindow().hide();
			if(ts_task==null){
				ts_task = new TS_Task(e,mainGUIController);
			} else {
				ts_task.setE(e);
			}
			
			// Stored in AssaGUI as the current task. setDaemon must come before start, because
			// Thread rejects it afterwards, and a daemon thread does not keep the JVM alive.
			AssaGUI.getInstance().setTask(new Thread(ts_task));
			this.mainGUIController.btnCancel.setVisible(true);
			AssaGUI.getInstance().getTask().setDaemon(true);
			AssaGUI.getInstance().getTask().start();
		
		}catch(NumberFormatException ex){
			Alert alert = new Alert(Alert.AlertType.ERROR);
			alert.setTitle("Format Error");
			alert.setHeaderText("Error. Wrong input.");
			alert.setContentText("Please fill out all fields correctly");

			alert.showAndWait();
		}
	}
	
	/**
	 * Closes the dialog without starting a run.
	 */
	@FXML
	protected void cancelAction(ActionEvent e){
		((Node) e.getSource()).getScene().getWindow().hide();
	}
}
