/*
 * Fits a 3x3 linear transform to a set of 3-D points on a SwingWorker background thread, using a
 * trust-region least-squares loop with finite-difference Jacobians. Each matrix entry is driven
 * through the sine of one of nine parameters. Each transformed point is turned into three
 * magnitude differences, which are checked against two fixed linear relations and a fixed band.
 * fitMatrix waits until running is cleared, iterates while posting progress tasks through
 * invokeLater, and returns the matrix built from the final parameters. computeRMS supplies the
 * reported error and computeCost the value used to accept or reject steps.
 */
package unnamed;

import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.text.BadLocationException;

/**
 * Gains and offsets stay fixed during a fit; only the nine sine parameters move. As a SwingWorker,
 * an instance can be executed only once.
 */
public class RotationFitWorker extends SwingWorker{

	/**
	 * Working copies of the start gains and offsets, reset from the start fields at the top of
	 * fitMatrix and then only read by the residual code.
	 */
	private double gainX;
	private double offsetX;
	private double gainY;
	private double offsetY;
	/**
	 * Band for the y magnitude, set in fitMatrix to -1.5 + 6.5*centerZ and 5.0 + 6.5*centerZ, so
	 * centerZ = 1 gives 5.0 and 11.5; computeRMS and computeCost read these, so they mean nothing
	 * before fitMatrix sets them.
	 */
	private double lowerBound;
	private double upperBound;
	private double [][] points;
	private double startGainX;
	private double startOffsetX;
	private double startGainY;
	private double startOffsetY;
	private double centerZ;
	
	
	/**
	 * One-based line of TaskPanel.outputArea whose start offset is recorded; it must be set before
	 * the start wait ends, because line targetLine-1 is looked up right after.
	 */
	int targetLine;
	
	int iteration;
	/**
	 * Read by the polling loop in fitMatrix on the worker thread; the fit cannot proceed until
	 * other code sets it false.
	 */
	boolean running = false;
	
	//feedback,in case it is usefull 
	int caretOffset;
	int sampleCount;
	/**
	 * initialError is the RMS at the start parameters; currentError is the RMS after the last
	 * accepted step and also serves as the previous value for the convergence test.
	 */
	double initialError;
	double currentError;
	
	
	
	/**
	 * Keeps a reference to points, whose rows need at least three columns (x, y, z); nothing is
	 * computed until the worker runs.
	 */
	public RotationFitWorker(double [][] points,double gainX,double offsetX,double gainY,double offsetY,double centerZ){
		this.points = points;
		this.startGainX = gainX;
		this.startOffsetX = offsetX;
		this.startGainY = gainY;
		this.startOffsetY = offsetY;
		this.centerZ = centerZ;
	}
	
	
	/**
	 * Returns M such that the fitted transform of (x,y,z) is M times that column. The loop stops
	 * after 5000 passes, when an accepted step changes RMS by under 0.01 percent, or when the
	 * trust radius falls below 1e-6.
	 */
	protected double [][] fitMatrix() throws InterruptedException,BadLocationException{
		
		this.gainX = startGainX;
		this.offsetX = startOffsetX;
		this.gainY = startGainY;
		this.offsetY = startOffsetY;
		double [][] dataPoints = points;
		
		double gain = 6.5;
		double offsetLow = -1.5 + gain*centerZ;
		this.lowerBound = offsetLow;

		double offsetHigh = 5.0 + gain*centerZ;
		this.upperBound = offsetHigh;

		// Diagonal entries are 1.5+0.5*sin(p), in [1,2], and off-diagonal entries 0.5*sin(p), in
		// [-0.5,0.5], so no parameter value leaves those ranges. Starting at 3π/2 and -0.01 gives
		// a diagonal of 1.0 and off-diagonals of about -0.005, close to the identity.
		int pars = 9;
		double [] transformedPoint = new double[3];
		
		double [][] pars_ =  new double[pars][1];
		pars_[0][0] = Math.PI*3/2;
		pars_[1][0] = -0.01;
		pars_[2][0] = -0.01;
		pars_[3][0] = -0.01;
		pars_[4][0] = Math.PI*3/2;
		pars_[5][0] = -0.01;
		pars_[6][0] = -0.01;
		pars_[7][0] = -0.01;			
		pars_[8][0] = Math.PI*3/2;


		// running is raised before the start task is queued, so the wait below holds until some
		// other code clears it, polling every 50 ms.
		running = true;		
		SwingUtilities.invokeLater(new SimpleCalcStartLogTask(this));
		while(running){

			Thread.sleep(50);
		}


		//get start offset
		caretOffset = TaskPanel.outputArea.getLineStartOffset(targetLine-1);

		//compute RMS
		double RMS = computeRMS(dataPoints,pars_,dataPoints.length);
		// With zero points, computeRMS divides 0 by 0 and gives NaN.
		initialError = RMS;
		
		
		//setup 
		double [][] jacMatrix = null;
		double [][] jacTransp = null;
		double [][] jtj = null;

		//iteration
		double iterate = 5000;

		//finite difference step and trust region radius
		double eps1 = 1e-5;
		// normdx is the trust-region radius. Starting from 1e-3, ten rejections in a row without
		// growth bring it to about 9.8e-7 and end the loop.
		double normdx = 1e-3;

		//currents
		currentError = RMS;
		double currentRMS;

		// Each pass rebuilds b and the Jacobian at the current parameters, proposes a step no
		// longer than about the radius, and keeps it only if the real cost drop matches enough of
		// the predicted one.
		for (int iter=0;iter<iterate;iter++){	

			currentRMS = currentError;

			// Rows 4*row+0 and +1 hold the negated linear-relation residuals, and rows +2 and +3
			// hold the lower and upper bound minus ymag; the Jacobian rows follow the same order.
			double [][] b = new double[dataPoints.length*4][1]; // 4 equations, x,y,z-low and z-high
			double disX;
			double disY;
			double disZ1;
			double disZ2;
			
			// calculate b
			for (int row=0;row<dataPoints.length;row++){				

				double x_ = dataPoints[row][0];
				double y_ = dataPoints[row][1];
				double z_ = dataPoints[row][2];


				transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0])*z_);
				transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
				transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);



				double xmag = 0.0,ymag = 0.0;
				double zmag1 = 0;

				//calculate magnitudes
				xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
				// xmag compares components 2 and 1, ymag compares 2 and 0, and zmag1 compares 1
				// and 0. A non-positive component makes magnitudeDifference return 0, so that term
				// stops depending on the parameters.
				ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
				zmag1 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);

				//residuals of the linear relations
				disX = xmag - (gainX*zmag1 + offsetX);
				disY = ymag - (gainY*zmag1 + offsetY);
				disZ1 = 0-disX;
				disZ2 = 0-disY;

				b[4*row+0][0] = disZ1;
				b[4*row+1][0] = disZ2;
				b[4*row+2][0] = offsetLow-ymag;
				b[4*row+3][0] = offsetHigh-ymag;

			}

			//calculate jac. matrix
			jacMatrix = new double [dataPoints.length*4][pars];			
			// Central differences: each parameter is moved by +delta and -delta in turn, and the
			// change in each of the four entries is divided by 2*delta.
			for (int row=0;row<dataPoints.length;row++){

				double x_ = dataPoints[row][0];
				double y_ = dataPoints[row][1];
				double z_ = dataPoints[row][2];

				transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0])*z_);
				transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
				transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);

				double zmag1 = 0;

				double xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
				double ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
				zmag1 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);


				for (int parti=0;parti<pars;parti++){

					double derx1=0, derx2=0, derx3=0, derx4=0;

					double parameterVal = pars_[parti][0];

					//determine step size
					double delta = eps1*parameterVal;

					// The step is relative to the parameter: 3π/2 ≈ 4.712 gives delta ≈ 4.7e-5,
					// and -0.01 gives -1e-7. A zero parameter falls back to 1e-5. A negative delta
					// still yields the right slope because the difference is divided by 2*delta.
					if (delta!=0){
						delta = eps1*parameterVal; 
					}else if (delta==0){
						delta = eps1;

					}

					//===========
					//derivative
					//===========

					double disXLim,disYLim;

					//positive step
					//transform and calculate magnitudes
					if (parti==0){
						// transformedPoint is shared, so only the component a parameter touches is
						// rewritten. Cases 3 and 6 also restore the component the previous
						// parameter left at its minus-delta value. This depends on parameters
						// running 0 to 8 in order and on each new row reloading all three
						// components.
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]+delta))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0])*z_);
					}else if(parti==1){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0]+delta)*y_+0.5*Math.sin(pars_[2][0])*z_);
					}else if(parti==2){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0]+delta)*z_);
					}else if(parti==3){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0])*z_);
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0]+delta)*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
					}else if(parti==4){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]+delta))*y_+0.5*Math.sin(pars_[5][0])*z_);
					}else if(parti==5){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0]+delta)*z_);
					}else if(parti==6){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0]+delta)*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);
					}else if(parti==7){
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0]+delta)*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);
					}else if(parti==8){
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]+delta))*z_);
					}

					//calculate magnitudes
					xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
					ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
					zmag1 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);

					//residuals of the linear relations
					disXLim = xmag - (gainX*zmag1 + offsetX);
					disYLim = ymag - (gainY*zmag1 + offsetY);

					derx1 = disXLim;
					double derx1_ = disYLim;

					// The band rows depend on the parameters only through ymag, so one difference
					// fills both of their Jacobian entries.
					derx2 = ymag;
					double derx2_ = ymag;


					//negative step
					//transform and calculate magnitudes

					if(parti==0){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]-delta))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0])*z_);
					}else if(parti==1){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0]-delta)*y_+0.5*Math.sin(pars_[2][0])*z_);
					}else if(parti==2){
						transformedPoint[0] = ((1.5+0.5*Math.sin(pars_[0][0]))*x_+0.5*Math.sin(pars_[1][0])*y_+0.5*Math.sin(pars_[2][0]-delta)*z_);
					}else if(parti==3){
						// Component 0 needs no restoring here, because the plus-delta case for
						// this parameter already set it back.
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0]-delta)*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
					}else if(parti==4){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]-delta))*y_+0.5*Math.sin(pars_[5][0])*z_);
					}else if(parti==5){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0]-delta)*z_);
					}else if(parti==6){
						transformedPoint[1] = (0.5*Math.sin(pars_[3][0])*x_+(1.5+0.5*Math.sin(pars_[4][0]))*y_+0.5*Math.sin(pars_[5][0])*z_);
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0]-delta)*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);
					}else if(parti==7){
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0]-delta)*y_+(1.5+0.5*Math.sin(pars_[8][0]))*z_);
					}else if(parti==8){
						transformedPoint[2] = (0.5*Math.sin(pars_[6][0])*x_+0.5*Math.sin(pars_[7][0])*y_+(1.5+0.5*Math.sin(pars_[8][0]-delta))*z_);
					}

					//calculate magnitudes
					xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
					ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
					zmag1 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);

					//residuals of the linear relations
					disXLim = xmag - (gainX*zmag1 + offsetX);
					disYLim = ymag - (gainY*zmag1 + offsetY);


					derx3 = disXLim;
					double derx3_ = disYLim;

					derx4 = ymag;
					double derx4_ = ymag;

					//divide difference by delta
					jacMatrix[4*row+0][parti] = (derx1-derx3)/(2*delta);
					jacMatrix[4*row+1][parti] = (derx1_-derx3_)/(2*delta);
					jacMatrix[4*row+2][parti] = (derx2-derx4)/(2*delta);
					jacMatrix[4*row+3][parti] = (derx2_-derx4_)/(2*delta);				 


				}//end 'for' parameter loop

			}//end of jacob. matrix


			//multiply matrices
			jacTransp = MatrixOperations.transpose(jacMatrix);

			// jtb is the 9x1 product Jᵀb. jtbSq is its squared length, and jtbTjtjJtb is its
			// curvature along itself under jtj, the 9x9 matrix used as the curvature of the
			// quadratic model; both are 1x1.
			double [][] jtb = MatrixOperations.multiplyMatrices(jacTransp,b,false,false);
			jacTransp = null;

			double [][] jtbTransp = MatrixOperations.transpose(jtb);
			double [][] jtbSq = MatrixOperations.multiplyMatrices(jtbTransp,jtb,false,false);

			jtj = MatrixOperations.multiplyMatrices(jacMatrix,null,true,false);
			double [][] jtbTjtjJtb = MatrixOperations.multiplyMatrices(jtbTransp,MatrixOperations.multiplyMatrices(jtj,jtb,false,false),false,false);

			//steepest descent step
			double [][] dxParts = new double[pars_.length][1];
			for (int part =0;part<pars_.length;part++){				
				// The minimiser of the quadratic model along jtb: -(gᵀg / gᵀHg)·g, with g = jtb
				// and H = jtj.
				dxParts[part][0] = -(jtbSq[0][0]/jtbTjtjJtb[0][0])*jtb[part][0];
			}

			//scale if vector is too big
			double dxnorm = DistanceUtils.normOfFirstColumn(dxParts);


			boolean inverseExists = true;


			// A null from invertMatrix means no Gauss-Newton point is available, so only the
			// steepest-descent step is used.
			double [][] jtjTinv = MatrixOperations.invertMatrix(jtj);
			if (jtjTinv==null){
				inverseExists = false;
			}

			double [][] dxfinal = new double[pars][1];
			if (inverseExists){

				//Gauss-Newton step
				double [][] jtjTjb = MatrixOperations.multiplyMatrices(jtjTinv,jtb,false,false);

				for (int part=0;part<pars;part++){
					jtjTjb[part][0] = -jtjTjb[part][0];
				}

				// The steepest step already reaches the radius, so it is shrunk onto the boundary;
				// dxnorm 4e-3 with radius 1e-3 gives a factor of 0.25.
				if (dxnorm >= normdx){

					double dxrescale = normdx/dxnorm;
					for (int i=0;i<pars;i++){
						dxfinal[i][0] = dxrescale*dxParts[i][0];
					}

				}else{

					double [][] rightSide = new double [pars][1];
					for (int i=0;i<pars;i++){
						rightSide[i][0] = jtjTjb[i][0]-dxParts[i][0];
					}           

					double rightNorm = DistanceUtils.normOfFirstColumn(rightSide);
					// Moves from the steepest-descent point toward the Gauss-Newton point by
					// (normdx-dxnorm)/rightNorm of the gap, capped at the whole gap. With radius
					// 1e-3, dxnorm 4e-4 and rightNorm 2e-3, scale is 1.3, which goes 30 percent of
					// the way. If rightNorm is 0 the quotient is +Infinity, the cap sets 2, and
					// the Gauss-Newton point is used.
					double scale = (normdx-dxnorm)/rightNorm+1;

					if (scale>2){
						scale = 2;
					}

					for (int i=0;i<pars;i++){
						dxfinal[i][0] = dxParts[i][0]+(scale-1)*rightSide[i][0];
					}

				}

			}else{

				double dxrescale;

				if (dxnorm >= normdx){


					dxrescale = normdx/dxnorm;
					for (int i=0;i<pars;i++){
						dxfinal[i][0] = dxrescale*dxParts[i][0];
					}
				}else{

					// Inside the radius and without an inverse, the steepest-descent step is taken
					// unchanged.
					dxrescale = 1;
					for (int i=0;i<pars;i++){
						dxfinal[i][0] = dxrescale*dxParts[i][0];
					}
				}	
			}


			double[][] dxTrans = MatrixOperations.transpose(dxfinal);            
			double [][] dxfb = MatrixOperations.multiplyMatrices(dxTrans,jtb,false,false);
			double [][] dxJTJdx = MatrixOperations.multiplyMatrices(dxTrans,MatrixOperations.multiplyMatrices(jtj,dxfinal,false,false),false,false);

			// The cost drop the quadratic model predicts for dxfinal: -(dxᵀg) - ½·dxᵀHdx.
			double predF = -dxfb[0][0]-0.5*dxJTJdx[0][0];

			double x_dx[][] = new double[pars][pars_[0].length];
			for (int i=0;i<dxfinal.length;i++){
				// The trial parameters subtract dxfinal from pars_.
				x_dx[i][0] = pars_[i][0]-dxfinal[i][0];
			}


			// actF is the true drop in computeCost from the current to the trial parameters; dip
			// is its ratio to the prediction.
			double actF = this.computeCost(dataPoints, pars_, dataPoints.length) - this.computeCost(dataPoints, x_dx, dataPoints.length);
			double dip = actF/predF;

			//update approximation


			if (dip > 0.25 & actF>0){ //reduction is possible

				currentError = this.computeRMS(dataPoints, x_dx, dataPoints.length);
				if (dip > 0.75){
					normdx = 2*normdx;
				}
				pars_ = x_dx;

				//relative change of RMS small enough
				if (Math.abs((currentError-currentRMS)/currentError) < 1e-4){
					break;
				}

			}else{

				// A rejected step keeps the parameters and halves the radius for the next try.
				normdx = normdx/2;
				if (normdx < 1e-6) break;

			}

			iteration = iter;
			// invokeLater only queues the task. The loop keeps running and may change iteration
			// and currentError before the task runs on the event thread.
			SwingUtilities.invokeLater(new SimpleIterationLogTask(this));
		}

		//done



		SwingUtilities.invokeLater(new SimpleRmsLogTask(this));



		// ================================
		// build transform from parameters
		// ================================

		double[][] transformMatrix = new double[3][3];
		// Uses the same formulas as the transform inside the loop, so the returned matrix
		// reproduces the fitted mapping.
		transformMatrix[0][0] = 1.5+0.5*Math.sin(pars_[0][0]);
		transformMatrix[0][1] = 0.5*Math.sin(pars_[1][0]);
		transformMatrix[0][2] = 0.5*Math.sin(pars_[2][0]);
		transformMatrix[1][0] = 0.5*Math.sin(pars_[3][0]);
		transformMatrix[1][1] = 1.5+0.5*Math.sin(pars_[4][0]);
		transformMatrix[1][2] = 0.5*Math.sin(pars_[5][0]);
		transformMatrix[2][0] = 0.5*Math.sin(pars_[6][0]);
		transformMatrix[2][1] = 0.5*Math.sin(pars_[7][0]);
		transformMatrix[2][2] = 1.5+0.5*Math.sin(pars_[8][0]);			

		return transformMatrix;

	}
	
	
	/**
	 * Uses the same four residuals per point as computeCost and returns sqrt(sum of squares /
	 * sampleCount). A single point with residuals 1, 0, 2, 2 gives sqrt(9) = 3. sampleCount must
	 * not exceed points.length.
	 */
	private double computeRMS(double [][] points,double [][] par, int sampleCount){

		double[] transformedPoint = new double[3];
		double sum2 = 0.0;

		for (int row=0;row<sampleCount;row++){			

			double x_ = points[row][0];
			double y_ = points[row][1];
			double z_ = points[row][2];

			transformedPoint[0] = ((1.5+0.5*Math.sin(par[0][0]))*x_+0.5*Math.sin(par[1][0])*y_+0.5*Math.sin(par[2][0])*z_);
			transformedPoint[1] = (0.5*Math.sin(par[3][0])*x_+(1.5+0.5*Math.sin(par[4][0]))*y_+0.5*Math.sin(par[5][0])*z_);
			transformedPoint[2] = (0.5*Math.sin(par[6][0])*x_+0.5*Math.sin(par[7][0])*y_+(1.5+0.5*Math.sin(par[8][0]))*z_);

			double zmag1 = 0;

			double xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
			double ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
			zmag1 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);

			double disX = xmag - (gainX*zmag1 + this.offsetX);
			double disY = ymag - (gainY*zmag1 + this.offsetY);
			double disZ1 = this.lowerBound-ymag;
			double disZ2 = this.upperBound-ymag;



			//total sum of squares
			sum2 += disX*disX + disY*disY + disZ1*disZ1 + disZ2*disZ2;


		}

		//compute RMS
		double rms = Math.sqrt((sum2)/sampleCount);
		return rms;
	}
	
	/**
	 * Half the sum of squared residuals, the value the trust-region ratio compares; the same
	 * example gives 0.5·9 = 4.5. A sampleCount of 0 or less returns 0.
	 */
	private double computeCost(double [][] points,double [][] par, int sampleCount){

		
		double sum2 = 0.0;
		double[] transformedPoint = new double[3];

		for(int row = 0; row < sampleCount;row++){
			double x_ = points[row][0];
			double y_ = points[row][1];
			double z_ = points[row][2];
			
			transformedPoint[0] = ((1.5+0.5*Math.sin(par[0][0]))*x_+0.5*Math.sin(par[1][0])*y_+0.5*Math.sin(par[2][0])*z_);
			transformedPoint[1] = (0.5*Math.sin(par[3][0])*x_+(1.5+0.5*Math.sin(par[4][0]))*y_+0.5*Math.sin(par[5][0])*z_);
			transformedPoint[2] = (0.5*Math.sin(par[6][0])*x_+0.5*Math.sin(par[7][0])*y_+(1.5+0.5*Math.sin(par[8][0]))*z_);
			
			double zmag2;
			
			//calculate magnitudes
			double xmag = magnitudeDifference(transformedPoint[2],transformedPoint[1]);
			double ymag = magnitudeDifference(transformedPoint[2],transformedPoint[0]);
			zmag2 = magnitudeDifference(transformedPoint[1],transformedPoint[0]);
					
			//residuals of the linear relations
			double disX = xmag - (gainX*zmag2 + this.offsetX);
			double disY = ymag - (gainY*zmag2 + this.offsetY);
			double disZ1 = this.lowerBound-ymag;
			double disZ2 = this.upperBound-ymag;
						
			sum2 += disX*disX + disY*disY + disZ1*disZ1 + disZ2*disZ2;
			

		}
		
		double totalcost;
		if (sampleCount>0){
			totalcost = 0.5*(sum2); 

		}
		else{	
			totalcost = 0;
		}

		return totalcost;
	}
	

	/**
	 * Gives 2.5·log10(intensity2/intensity1): inputs 1 and 10 give 2.5, and 10 and 1 give -2.5. If
	 * either input is zero or negative it returns 0 and takes no logarithm.
	 */
	private static double magnitudeDifference(double intensity1, double intensity2) {
		if ((intensity1 > 0) && (intensity2 > 0)) {
			return (2.50 * Math.log10(intensity2 / intensity1));
		}
		return 0;

	}

	
	/**
	 * Runs on the SwingWorker background thread. The matrix becomes the worker's result, and an
	 * exception thrown here comes back from get() wrapped in an ExecutionException.
	 */
	@Override
	protected Object doInBackground() throws InterruptedException, BadLocationException {
		
		return fitMatrix();
	
	}

}
