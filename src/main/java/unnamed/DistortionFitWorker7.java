/*
 * Fits a radial lens-distortion model together with a plane homography to matched point pairs,
 * running on a SwingWorker background thread. doInBackground calls fit, which scales both point
 * sets about the origin and seeds a homography from HomographyUtil using slightly distorted
 * points. It then refines 16 parameters with a dogleg trust-region loop whose Jacobian comes from
 * central differences. residualError and costFunction evaluate the same forward model as fit
 * (distort the source point, apply the homography, then remove distortion using the destination
 * point's own radial factor); the first reports the RMS error and the second half the sum of
 * squares. fit checks isCancelled between stages and returns null when cancelled, and done drops
 * the point arrays once the work ends.
 */
package unnamed;

import javax.swing.SwingWorker;

import org.ejml.data.SingularMatrixException;
import org.ejml.simple.SimpleMatrix;

/**
 * Raw SwingWorker, so the result type is Object; get() yields whatever fit returned: null, a
 * failure array or the fitted parameters.
 */
public class DistortionFitWorker7 extends SwingWorker {

	/**
	 * One row per source point, with x at [0] and y at [1]. fit reads dstPoints with the same row
	 * index, so dstPoints must hold at least as many rows as srcPoints.
	 */
	private double[][] srcPoints;
	private double[][] dstPoints;
	/**
	 * Image size in pixels. It is used only to find the image center and the half diagonal, which
	 * set the starting distortion center and the radius normalization rho.
	 */
	private int width;
	private int height;

	/**
	 * Keeps both arrays as given. Nothing is read until fit runs on the worker thread.
	 */
	public DistortionFitWorker7(double[][] srcPoints, double[][] dstPoints, int width, int height){
		this.srcPoints=srcPoints;
		this.dstPoints=dstPoints;
		this.width=width;
		this.height=height;
	}

	/**
	 * Returns null when cancelled, when the scaling matrix cannot be inverted, or when no starting
	 * homography is found. Otherwise it returns a three-row array whose last row holds one value.
	 * Early exits return -1 or 99999 in that slot instead of a computed error.
	 */
	protected double[][] fit(){
		if(isCancelled())return null;
		
		//if not enough correspondences, return identity params
		if(srcPoints.length<=16){
			return new double[][]{LensDistortion.IDENTITY_PARAMS,LensDistortion.IDENTITY_PARAMS,{-1}};
		}

		//fitParams[0-7]= homography entries h11,h12,h13,h21,h22,h23,h31,h32 (h33 is kept in fitParamsCopy7)
		//fitParams[8-9]=xc, yc, center of distortion
		//fitParams[10-15]= beta0,beta1,beta2,beta3,beta4,beta5 weights of the radial distortion polynomial
		double[][] fitParams=new double[16][1];
		// norm is the target mean distance after scaling. It also sets the fallback step
		// epsilon/norm that the Jacobian uses for zero-valued parameters.
		double norm=1.0;
		
		//find the image center
		double[] imageCenter=DistanceUtils.imageCenter(width,  height);

		//find the normalizing similarity in the source plane
		double f2reg=norm/DistanceUtils.meanDistanceTo(srcPoints, imageCenter);
		// Scaling only, with no translation: points are multiplied by f2reg about the origin.
		// Example: if source points lie on average 250 px from the image center, f2reg = 0.004 and
		// a point at (1000, 500) becomes (4, 2).
		double[][] digA=new double[][]{{f2reg,0,0},{0,f2reg,0},{0,0,1}};
		SimpleMatrix simDigA=new SimpleMatrix(digA);
		// Homogeneous rows (x, y, 1) so transformPoints can apply the 3x3 scaling.
		double[][] digB=new double[srcPoints.length][3];

		//make source points into homogeneous form and normalize them
		for(int i=0;i<srcPoints.length;i++){
			digB[i][0]=srcPoints[i][0];
			digB[i][1]=srcPoints[i][1];
			digB[i][2]=1;
		}
		digB=MatrixOperations.transformPoints(digA, digB);

		//Normalize the input points in the model plane
		double[][] didA=new double[][]{{f2reg,0,0},{0,f2reg,0},{0,0,1}};
		// The destination side uses the same f2reg, so both sets share one scale. The inverse is
		// kept to map the fitted homography back to pixels after the loop.
		SimpleMatrix simDidA=new SimpleMatrix(didA);
		//define the homogeneous inverse
		SimpleMatrix simDidAinv;
		try{
			simDidAinv=simDidA.invert();
		}catch(SingularMatrixException e){
			// A failed inversion ends the work with a null result.
			return null;
		}
		//make model points homogeneous
		double[][] didB=new double[dstPoints.length][3];
		for(int i=0;i<dstPoints.length;i++){
			didB[i][0]=dstPoints[i][0];
			didB[i][1]=dstPoints[i][1];
			didB[i][2]=1;
		}
		//normalize model points
		didB=MatrixOperations.transformPoints(didA, didB);

		//normalize radius
		double rho=f2reg*DistanceUtils.halfDiagonal(width, height);

		//initialize parameters
		fitParams[8][0]=f2reg*imageCenter[0];
		// The distortion center starts at the image center expressed in scaled units.
		fitParams[9][0]=f2reg*imageCenter[1];
		// The alternating ±1e-6 betas sum to about zero, so c2 starts near 1 and the radial factor
		// starts near 1 everywhere. Example: at r = 0.5 the factor is about 1 + 3.3e-7.
		fitParams[10][0]=1e-6;
		fitParams[11][0]=-1e-6;
		fitParams[12][0]=1e-6;
		fitParams[13][0]=-1e-6;
		fitParams[14][0]=1e-6;
		fitParams[15][0]=-1e-6;

		//allowed range of the center of distortion
		double zoomMinimum=fitParams[8][0]-.5*rho;
		// The fitted center must stay within half of rho of its start on each axis. Example: with
		// f2reg = 0.004 and a 500 px half diagonal, rho = 2, so the box is ±1 scaled unit, which
		// is ±250 px.
		double zoomMaximum=fitParams[8][0]+.5*rho;
		double positionMinimum=fitParams[9][0]-.5*rho;
		double positionMaximum=fitParams[9][0]+.5*rho;
		// Limit on |c2 - 1| that is checked after each accepted step; going past it ends the fit
		// with the 99999 marker.
		double tol=1;

		//distort both point sets around the initial center of distortion
		double dist,sum;
		// Both point sets after applying the starting radial factor about the center. They seed
		// the homography estimate and are released right after it.
		double[][] rbounddi=new double[digB.length][2];
		double[][] rbounddip=new double[didB.length][2];
		//constant for the beta sum
		double c2=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
		// The loop runs to digB.length and reads didB at the same index.
		for(int i=0;i<digB.length;i++){
			double dx=digB[i][0]-fitParams[8][0];
			double dy=digB[i][1]-fitParams[9][0];
			// r is the distance to the center divided by rho. The factor therefore equals c2 at
			// the center and c2 plus all betas, which is 1, at r = 1, so points at distance rho
			// stay where they are.
			dist=Math.sqrt(dx*dx+dy*dy)/rho;
			sum=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

			// Distorted point = center + factor × offset from the center.
			rbounddi[i][0]=sum*dx+fitParams[8][0];
			rbounddi[i][1]=sum*dy+fitParams[9][0];

			double dxp=didB[i][0]-fitParams[8][0];
			double dyp=didB[i][1]-fitParams[9][0];
			dist=Math.sqrt(dxp*dxp+dyp*dyp)/rho;
			sum=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

			rbounddip[i][0]=sum*dxp+fitParams[8][0];
			rbounddip[i][1]=sum*dyp+fitParams[9][0];
		}

		//estimate the initial homography between the distorted point sets
		double[][] homography=HomographyUtil.estimateHomography(rbounddi, rbounddip);
		rbounddi=null;
		rbounddip=null;
		// Without a homography there is no starting point, so the worker result is null.
		if(homography==null)return null;
		fitParams[0][0]=homography[0][0];
		fitParams[1][0]=homography[0][1];
		fitParams[2][0]=homography[0][2];
		fitParams[3][0]=homography[1][0];			
		fitParams[4][0]=homography[1][1];
		fitParams[5][0]=homography[1][2];
		fitParams[6][0]=homography[2][0];
		fitParams[7][0]=homography[2][1];
			
		// h33 is held fixed for the whole optimization. It is not one of the 16 parameters and is
		// never perturbed, which removes the homography's overall scale freedom.
		double fitParamsCopy7=homography[2][2];
		homography=null;

		double rmse=residualError(digB,didB,fitParams,fitParamsCopy7, rho);
		// Relative finite-difference step: each parameter is moved by its own value times epsilon.
		// Example: h11 = 2 gives inc = 2e-5.
		double epsilon=0.00001;

		//trust region radius
		double alpha=.001;

		if(isCancelled())return null;
	
		// Runs at most 10000 iterations. Each one builds the residuals and Jacobian, picks a
		// dogleg step no longer than alpha (starting at 0.001 in scaled units), and accepts or
		// rejects it by the ratio of actual to predicted cost reduction.
		for(int i=0;i<10000;i++) {
			if(isCancelled())return null;
			// The convergence test compares this with the rmse after an accepted step; a rejected
			// step leaves rmse unchanged.
			double previousRMSE=rmse;

			//find error vector
			double[][] errorVector=new double[digB.length*2][1];
			//constant for the beta sum
			c2=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
			// Rows 2j and 2j+1 hold the x and y residual of pair j: the measured destination minus
			// the model prediction.
			for(int j=0;j<digB.length;j++) {
				double dx=digB[j][0]-fitParams[8][0];
				double dy=digB[j][1]-fitParams[9][0];
				dist=Math.sqrt(dx*dx+dy*dy)/rho;
				sum=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
				+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
				// The source point is distorted by its own factor before the homography is
				// applied.
				double xbar=sum*dx+fitParams[8][0];
				double ybar=sum*dy+fitParams[9][0];

				double dxp=didB[j][0]-fitParams[8][0];
				double dyp=didB[j][1]-fitParams[9][0];
				dist=Math.sqrt(dxp*dxp+dyp*dyp)/rho;
				// The destination factor is taken at the measured destination's own radius, not at
				// the predicted point's radius.
				double sumprime=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
				+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

				// Projective divisor of the homography, using the fixed h33.
				double zbar=fitParams[6][0]*xbar+fitParams[7][0]*ybar+fitParamsCopy7;
				// The homography output's offset from the center is divided by sumprime, which
				// removes the distortion on the destination side before comparing.
				double Hx=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
				double Hy=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
				errorVector[j*2][0]=didB[j][0]-Hx;
				errorVector[j*2+1][0]=didB[j][1]-Hy;
			}

			//find the jacobian by central differences
			if(isCancelled())return null;
			// One row per residual and one column per parameter, in fitParams order; entries that
			// are not written stay zero. These are derivatives of the prediction H, not of the
			// residual, which is its negative. That sign is absorbed later, when the step is
			// subtracted from the parameters.
			double[][] jMatrix=new double[digB.length*2][fitParams.length];
			
			for(int j=0;j<digB.length;j++) {
				//constant for the beta sum
				double c0=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
				double dx=digB[j][0]-fitParams[8][0];
				double dy=digB[j][1]-fitParams[9][0];
				// r and rp are the scaled radii of the source and destination points. The beta
				// blocks reuse them, since changing a beta leaves the radii unchanged.
				double r=Math.sqrt(dx*dx+dy*dy)/rho;
				sum=c0+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
				+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
				double xbar=sum*dx+fitParams[8][0];
				double ybar=sum*dy+fitParams[9][0];

				double dxp=didB[j][0]-fitParams[8][0];
				double dyp=didB[j][1]-fitParams[9][0];
				double rp=Math.sqrt(dxp*dxp+dyp*dyp)/rho;
				double sumprime=c0+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
				+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

				// Values at the current parameters. Each block below recomputes the prediction
				// with one parameter moved up and down by inc.
				double zbar=fitParams[6][0]*xbar+fitParams[7][0]*ybar+fitParamsCopy7;

				//h11
				{
					// h11 to h13 change only Hx, so only the even row is filled and the odd row's
					// zero is exact.
					double inc=fitParams[0][0]*epsilon;
					double Hxepsilon=(((fitParams[0][0]+inc)*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hxtilde=(((fitParams[0][0]-inc)*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					// Central difference (f(p+inc) - f(p-inc)) / (2·inc), whose error shrinks with
					// the square of inc.
					jMatrix[j*2][0]=(Hxepsilon-Hxtilde)/(2*inc);
				}

				//h12
				{
					double inc=fitParams[1][0]*epsilon;
					double Hxepsilon=((fitParams[0][0]*xbar+(fitParams[1][0]+inc)*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hxtilde=((fitParams[0][0]*xbar+(fitParams[1][0]-inc)*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					jMatrix[j*2][1]=(Hxepsilon-Hxtilde)/(2*inc);
				}

				//h13
				{
					double inc=fitParams[2][0]*epsilon;
					double Hxepsilon=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+(fitParams[2][0]+inc))/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hxtilde=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+(fitParams[2][0]-inc))/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
					jMatrix[j*2][2]=(Hxepsilon-Hxtilde)/(2*inc);
				}

				//h21
				{
					// h21 to h23 change only Hy, so only the odd row is filled.
					double inc=fitParams[3][0]*epsilon;
					double Hyepsilon=(((fitParams[3][0]+inc)*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					double Hytilde=(((fitParams[3][0]-inc)*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					jMatrix[j*2+1][3]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//h22
				{
					double inc=fitParams[4][0]*epsilon;
					double Hyepsilon=((fitParams[3][0]*xbar+(fitParams[4][0]+inc)*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					double Hytilde=((fitParams[3][0]*xbar+(fitParams[4][0]-inc)*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					jMatrix[j*2+1][4]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//h23
				{
					double inc=fitParams[5][0]*epsilon;
					double Hyepsilon=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+(fitParams[5][0]+inc))/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					double Hytilde=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+(fitParams[5][0]-inc))/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
					jMatrix[j*2+1][5]=(Hyepsilon-Hytilde)/(2*inc);
				}	

				//h31
				{
					// h31 and h32 act through the divisor zbar, which moves both coordinates, so
					// both rows are filled.
					double inc=fitParams[6][0]*epsilon;
					double zbarepsilon=(fitParams[6][0]+inc)*xbar+fitParams[7][0]*ybar+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprime+fitParams[9][0];

					double zbartilde=(fitParams[6][0]-inc)*xbar+fitParams[7][0]*ybar+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprime+fitParams[9][0];

					jMatrix[j*2][6]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][6]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//h32
				{
					double inc=fitParams[7][0]*epsilon;
					double zbarepsilon=fitParams[6][0]*xbar+(fitParams[7][0]+inc)*ybar+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprime+fitParams[9][0];

					double zbartilde=fitParams[6][0]*xbar+(fitParams[7][0]-inc)*ybar+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprime+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprime+fitParams[9][0];

					jMatrix[j*2][7]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][7]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//xc
				{
					// Moving xc changes every stage: both radii, both distorted offsets, and the
					// center about which the destination factor is removed. The whole prediction
					// is therefore rebuilt for each side.
					double inc=fitParams[8][0]*epsilon;
					double fpositive=fitParams[8][0]+inc;
					// dy and dyp are reused because moving xc leaves the y offsets unchanged.
					double dxe=digB[j][0]-fpositive;
					dist=Math.sqrt(dxe*dxe+dy*dy)/rho;
					sum=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
					double xbarepsilon=sum*dxe+fpositive;
					double ybarepsilon=sum*dy+fitParams[9][0];

					double dxpe=didB[j][0]-fpositive;
					dist=Math.sqrt(dxpe*dxpe+dyp*dyp)/rho;
					double sumprimeepsilon=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					// The perturbed center replaces xc both in the offset that is divided by
					// sumprimeepsilon and in the final shift back.
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fpositive)/sumprimeepsilon+fpositive;
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[8][0]-inc;
					double dxt=digB[j][0]-fnegative;
					dist=Math.sqrt(dxt*dxt+dy*dy)/rho;
					sum=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
					double xbartilde=sum*dxt+fnegative;
					double ybartilde=sum*dy+fitParams[9][0];

					double dxpt=didB[j][0]-fnegative;
					dist=Math.sqrt(dxpt*dxpt+dyp*dyp)/rho;
					double sumprimetilde=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fnegative)/sumprimetilde+fnegative;
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][8]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][8]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//yc
				{
					double inc=fitParams[9][0]*epsilon;
					// A zero center coordinate would give a zero step and divide by zero, so inc
					// falls back to epsilon/norm = 1e-5.
					if(inc==0)inc=epsilon/norm;
					double fpositive=fitParams[9][0]+inc;
					double dye=digB[j][1]-fpositive;
					dist=Math.sqrt(dx*dx+dye*dye)/rho;
					sum=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dye+fpositive;

					double dype=didB[j][1]-fpositive;
					dist=Math.sqrt(dxp*dxp+dype*dype)/rho;
					double sumprimeepsilon=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fpositive)/sumprimeepsilon+fpositive;

					double fnegative=fitParams[9][0]-inc;
					double dyt=digB[j][1]-fnegative;
					dist=Math.sqrt(dx*dx+dyt*dyt)/rho;
					sum=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dyt+fnegative;

					double dypt=didB[j][1]-fnegative;
					dist=Math.sqrt(dxp*dxp+dypt*dypt)/rho;
					double sumprimetilde=c0+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
					+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fnegative)/sumprimetilde+fnegative;

					jMatrix[j*2][9]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][9]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA0
				{
					// A zero beta falls back to the fixed step epsilon/norm, just as yc does.
					double inc=fitParams[10][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[10][0]+inc;
					// Changing one beta also changes the constant term, because that term is 1
					// minus all betas. This keeps the factor equal to 1 at r = 1 in both perturbed
					// evaluations.
					double cpositive=1-fpositive-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cpositive+fpositive*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fpositive*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[10][0]-inc;
					double cnegative=1-fnegative-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cnegative+fnegative*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=cnegative+fnegative*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][10]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][10]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA1
				{
					double inc=fitParams[11][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[11][0]+inc;
					double cpositive=1-fitParams[10][0]-fpositive-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cpositive+fitParams[10][0]*r+fpositive*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fitParams[10][0]*rp+fpositive*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[11][0]-inc;
					double cnegative=1-fitParams[10][0]-fnegative-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cnegative+fitParams[10][0]*r+fnegative*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=cnegative+fitParams[10][0]*rp+fnegative*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][11]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][11]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA2
				{
					double inc=fitParams[12][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[12][0]+inc;
					double cpositive=1-fitParams[10][0]-fitParams[11][0]-fpositive-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cpositive+fitParams[10][0]*r+fitParams[11][0]*r*r+fpositive*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fpositive*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[12][0]-inc;
					double cnegative=1-fitParams[10][0]-fitParams[11][0]-fnegative-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
					sum=cnegative+fitParams[10][0]*r+fitParams[11][0]*r*r+fnegative*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=cnegative+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fnegative*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][12]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][12]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA3
				{
					double inc=fitParams[13][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[13][0]+inc;
					double cpositive=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fpositive-fitParams[14][0]-fitParams[15][0];
					sum=cpositive+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fpositive*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fpositive*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[13][0]-inc;
					double cnegative=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fnegative-fitParams[14][0]-fitParams[15][0];
					sum=cnegative+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fnegative*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=cnegative+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fnegative*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][13]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][13]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA4
				{
					double inc=fitParams[14][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[14][0]+inc;
					double cpositive=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fpositive-fitParams[15][0];
					sum=cpositive+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fpositive*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fpositive*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					double fnegative=fitParams[14][0]-inc;
					double cnegative=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fnegative-fitParams[15][0];
					sum=cnegative+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fnegative*r*r*r*r*r+fitParams[15][0]*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=cnegative+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fnegative*rp*rp*rp*rp*rp+fitParams[15][0]*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][14]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][14]=(Hyepsilon-Hytilde)/(2*inc);
				}

				//BETA5
				{
					double inc=fitParams[15][0]*epsilon;
					if(inc==0){
						inc=epsilon/norm;
					}
					double fpositive=fitParams[15][0]+inc;
					double cpositive=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fpositive;
					sum=cpositive+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fpositive*r*r*r*r*r*r;
					double xbarepsilon=sum*dx+fitParams[8][0];
					double ybarepsilon=sum*dy+fitParams[9][0];
					double sumprimeepsilon=cpositive+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fpositive*rp*rp*rp*rp*rp*rp;

					double zbarepsilon=fitParams[6][0]*xbarepsilon+fitParams[7][0]*ybarepsilon+fitParamsCopy7;
					double Hxepsilon=((fitParams[0][0]*xbarepsilon+fitParams[1][0]*ybarepsilon+fitParams[2][0])/zbarepsilon-fitParams[8][0])/sumprimeepsilon+fitParams[8][0];
					double Hyepsilon=((fitParams[3][0]*xbarepsilon+fitParams[4][0]*ybarepsilon+fitParams[5][0])/zbarepsilon-fitParams[9][0])/sumprimeepsilon+fitParams[9][0];

					// The value left in c2 is built from the current parameters with beta5 lowered
					// by inc. The check after an accepted step therefore tests the parameters from
					// before that step.
					double fnegative=fitParams[15][0]-inc;
					//c2 keeps this value for the bound check after the step
					c2=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fnegative;
					sum=c2+fitParams[10][0]*r+fitParams[11][0]*r*r+fitParams[12][0]*r*r*r+fitParams[13][0]*r*r*r*r
					+fitParams[14][0]*r*r*r*r*r+fnegative*r*r*r*r*r*r;
					double xbartilde=sum*dx+fitParams[8][0];
					double ybartilde=sum*dy+fitParams[9][0];
					double sumprimetilde=c2+fitParams[10][0]*rp+fitParams[11][0]*rp*rp+fitParams[12][0]*rp*rp*rp+fitParams[13][0]*rp*rp*rp*rp
					+fitParams[14][0]*rp*rp*rp*rp*rp+fnegative*rp*rp*rp*rp*rp*rp;

					double zbartilde=fitParams[6][0]*xbartilde+fitParams[7][0]*ybartilde+fitParamsCopy7;
					double Hxtilde=((fitParams[0][0]*xbartilde+fitParams[1][0]*ybartilde+fitParams[2][0])/zbartilde-fitParams[8][0])/sumprimetilde+fitParams[8][0];
					double Hytilde=((fitParams[3][0]*xbartilde+fitParams[4][0]*ybartilde+fitParams[5][0])/zbartilde-fitParams[9][0])/sumprimetilde+fitParams[9][0];

					jMatrix[j*2][15]=(Hxepsilon-Hxtilde)/(2*inc);
					jMatrix[j*2+1][15]=(Hyepsilon-Hytilde)/(2*inc);
				}
				
			}//end jacobian

			if(isCancelled())return null;
			
			//gradient J^T*e
			double[][] jMatTransDotError=MatrixOperations.multiplyMatrices(MatrixOperations.transpose(jMatrix), errorVector, false, false);
			// g = J^T e as a 1×16 row, used to form the two scalars of the steepest-descent
			// length.
			double[][] gradientTrans=MatrixOperations.transpose(jMatTransDotError);
			// g^T g, a 1×1 matrix.
			double[][] tempMatrix=MatrixOperations.multiplyMatrices(gradientTrans, jMatTransDotError, false, false);
			// Used as J^T J: it is inverted for the Gauss-Newton step and serves as the curvature
			// in the quadratic model.
			double[][] jMatTransMat=MatrixOperations.multiplyMatrices(jMatrix, null, true, false);
			// g^T (J^T J) g, the curvature along the gradient.
			double[][] tempMatrix1=MatrixOperations.multiplyMatrices(gradientTrans, MatrixOperations.multiplyMatrices(jMatTransMat, jMatTransDotError, false, false), false, false);

			//steepest descent step
			double[][] deltaParams=new double[fitParams.length][1];
			for(int j=0;j<fitParams.length;j++) {
				// Cauchy step: the scalar (g^T g) / (g^T J^T J g) minimizes the quadratic model
				// along g. The minus sign is undone when dji is subtracted from fitParams, so the
				// update moves along +J^T e, which lowers the cost.
				deltaParams[j][0]=-(tempMatrix[0][0]/tempMatrix1[0][0])*jMatTransDotError[j][0];
			}
			// Length of the steepest-descent step, compared against the trust radius alpha.
			double delmNorm=DistanceUtils.normOfFirstColumn(deltaParams);
			boolean inverseExists=true;
			// A null result is treated as singular and switches to steepest descent alone.
			double[][] jMatInv=MatrixOperations.invertMatrix(jMatTransMat);
			if(jMatInv==null){
				inverseExists=false;
			}
			// The step that will be subtracted from fitParams, with the same sign convention as
			// deltaParams.
			double[][] dji=new double[fitParams.length][1];
			//dog leg step inside the trust region
			if(inverseExists){
				//Gauss-Newton step
				double[][] gaussNewton=MatrixOperations.multiplyMatrices(jMatInv, jMatTransDotError, false, false);
				// Negated so it shares the sign convention of deltaParams; subtracting it yields p
				// + (J^T J)^-1 J^T e.
				for(int j=0;j<fitParams.length;j++) {
					gaussNewton[j][0]=-gaussNewton[j][0];
				}
				if(isCancelled())return null;
				// The steepest-descent step already reaches the radius, so it is scaled back to
				// length alpha. Example: |sd| = 0.004 with alpha = 0.001 gives factor 0.25.
				if(delmNorm>=alpha){
					double factor=alpha/delmNorm;
					for(int j=0;j<fitParams.length;j++) {
						dji[j][0]=factor*deltaParams[j][0];
					}
				}
				else{
					// Leg from the steepest-descent point to the Gauss-Newton point.
					double[][] works=new double[fitParams.length][1];
					for(int j=0;j<fitParams.length;j++){
						works[j][0]=gaussNewton[j][0]-deltaParams[j][0];
					}
					// The part of the leg that is taken has length alpha - |sd|, so the total step
					// is at most alpha. Example: alpha = 0.001, |sd| = 0.0004 and |works| = 0.0012
					// give DogLeg = 1.5 and dji = sd + 0.5·works.
					double DogLeg=(alpha-delmNorm)/DistanceUtils.normOfFirstColumn(works)+1;
					// The cap at 2 makes dji the full Gauss-Newton step when that fits inside the
					// region. Example: |works| = 0.0003 gives 3, which is capped to 2.
					if(DogLeg>2)DogLeg=2;
					for(int j=0;j<fitParams.length;j++){
						dji[j][0]=deltaParams[j][0]+(DogLeg-1)*works[j][0];
					}
				}
			}
			//if J^T*J is singular, then do steepest descent
			else {
				if(isCancelled())return null;
				// Without a Gauss-Newton point, the step is either steepest descent scaled to the
				// radius or the whole steepest-descent step.
				if(delmNorm>=alpha){
					double factor=alpha/delmNorm;
					for(int j=0;j<fitParams.length;j++) {
						dji[j][0]=factor*deltaParams[j][0];
					}
				}else{
					double factor=1;
					for(int j=0;j<fitParams.length;j++) {
						dji[j][0]=factor*deltaParams[j][0];
					}
				}
			}
			double[][] dji_trans=MatrixOperations.transpose(dji);
			// dProd = dji^T g and dProd1 = dji^T (J^T J) dji. From these, L = -dProd - 0.5·dProd1
			// is the cost reduction that the linear model predicts for the update p - dji.
			double[][] dProd=MatrixOperations.multiplyMatrices(dji_trans, jMatTransDotError, false, false);
			double[][] dProd1=MatrixOperations.multiplyMatrices(dji_trans, MatrixOperations.multiplyMatrices(jMatTransMat, dji,false, false), false, false);
			//predicted reduction of the cost
			double L=-dProd[0][0]-0.5*dProd1[0][0];
			
			//calculate the trial params
			double[][] paramsTrial=new double[fitParams.length][fitParams[0].length];
			for(int j=0;j<dji.length;j++){
				// Subtracting dji applies the step in the right direction, as set up by the signs
				// above.
				paramsTrial[j][0]=fitParams[j][0]-dji[j][0];
			}
			if(isCancelled())return null;
			//ratio of actual to predicted reduction
			double costFunction1=costFunction(digB,didB,fitParams,fitParamsCopy7, rho);
			double costFunction2=costFunction(digB,didB,paramsTrial,fitParamsCopy7, rho);
			// Ratio of actual to predicted reduction. Example: costs 0.50 → 0.42 with L = 0.10
			// give p = 0.8, so the step is accepted and alpha doubles.
			double p=(costFunction1-costFunction2)/L;
			// Steps with p of 0.25 or below are rejected, and the parameters stay unchanged.
			if(p>0.25){
				rmse=residualError(digB,didB,paramsTrial,fitParamsCopy7, rho);
				if(p>0.75){
					alpha*=2.0;
				}
				//accept the trial parameters
				fitParams=paramsTrial;
				// Leaving the box ends the fit at once. The returned array has one entry in each
				// of rows 0 and 1, not ten, with 99999 in row 2.
				if((fitParams[8][0]<zoomMinimum)|(fitParams[8][0]>zoomMaximum)|(fitParams[9][0]<positionMinimum)|(fitParams[9][0]>positionMaximum)){
					double[][] failed=new double[3][1];
					failed[2][0]=99999;
					return failed;
				}
				// Same failure array when the constant term drifts more than tol from 1.
				if(Math.abs(c2-1)>tol){
					double[][] failed=new double[3][1];
					failed[2][0]=99999;
					return failed;
				}
				// Relative rmse change, tested only after accepted steps. Example: 0.01 →
				// 0.0099999999 gives about 1e-8, so the loop stops.
				if(Math.abs((rmse-previousRMSE)/rmse)<1.e-7){
					break;
				}
			}else{
				// A rejected step halves the radius. Starting from 0.001 with no doubling, 24
				// rejections in a row push alpha below 1e-10 and end the loop.
				alpha=alpha/2.0;
				if(alpha<1.e-10){
					break;
				}
			}
		}//end main loop

		// Rebuilds the 3×3 matrix in scaled units, with h33 restored from the fixed value.
		homography=new double[3][3];
		homography[0][0]=fitParams[0][0];
		homography[0][1]=fitParams[1][0];
		homography[0][2]=fitParams[2][0];
		homography[1][0]=fitParams[3][0];
		homography[1][1]=fitParams[4][0];
		homography[1][2]=fitParams[5][0];
		homography[2][0]=fitParams[6][0];
		homography[2][1]=fitParams[7][0];
		homography[2][2]=fitParamsCopy7;

		//undo the normalization
		SimpleMatrix simHomography=simDidAinv.mult(new SimpleMatrix(homography)).mult(simDigA);
		// Maps the homography back to pixels: a pixel source point is scaled by DigA, sent through
		// the fitted homography, and scaled back by the inverse of DidA.
		homography=MatrixOperations.simpleMatrixToArray(simHomography);

		double[][] paramsScaled=new double[fitParams.length][1];
		paramsScaled[0][0]=homography[0][0];
		paramsScaled[1][0]=homography[0][1];
		paramsScaled[2][0]=homography[0][2];
		paramsScaled[3][0]=homography[1][0];
		paramsScaled[4][0]=homography[1][1];
		paramsScaled[5][0]=homography[1][2];
		paramsScaled[6][0]=homography[2][0];
		paramsScaled[7][0]=homography[2][1];
		double paramsCopy7Scaled=homography[2][2];
		// The center is divided by f2reg to return to pixels, and rho returns to the plain half
		// diagonal.
		paramsScaled[8][0]=fitParams[8][0]/f2reg;
		paramsScaled[9][0]=fitParams[9][0]/f2reg;
		rho=rho/f2reg;
		// Betas are copied unchanged. r is a ratio of two distances that both carry the same
		// f2reg, and scaling about the origin commutes with distortion about the center, so the
		// same betas fit in pixels.
		paramsScaled[10][0]=fitParams[10][0];
		paramsScaled[11][0]=fitParams[11][0];
		paramsScaled[12][0]=fitParams[12][0];
		paramsScaled[13][0]=fitParams[13][0];
		paramsScaled[14][0]=fitParams[14][0];
		paramsScaled[15][0]=fitParams[15][0];

		//calculate the error
		double durdt1=residualError(srcPoints,dstPoints,paramsScaled,paramsCopy7Scaled, rho);

		//rows 0 and 1 hold the same values:
		//[0]=xc, [1]=yc, [2]=1-beta0-beta1-beta2-beta3-beta4-beta5, [3-8]=beta0-5, [9]=radius normalization
		//row2= reprojection error
		double[][] fitParamsF=new double[3][];
		fitParamsF[0]=new double[10];
		fitParamsF[1]=new double[10];
		fitParamsF[2]=new double[1];
		// The final error is residualError in pixels on the original arrays, not the scaled rmse
		// from the loop.
		fitParamsF[2][0]=durdt1;
		fitParamsF[0][0]=paramsScaled[8][0];
		fitParamsF[0][1]=paramsScaled[9][0];
		fitParamsF[0][2]=1-paramsScaled[10][0]-paramsScaled[11][0]-paramsScaled[12][0]-paramsScaled[13][0]-paramsScaled[14][0]-paramsScaled[15][0];
		fitParamsF[0][3]=paramsScaled[10][0];
		fitParamsF[0][4]=paramsScaled[11][0];
		fitParamsF[0][5]=paramsScaled[12][0];
		fitParamsF[0][6]=paramsScaled[13][0];
		fitParamsF[0][7]=paramsScaled[14][0];
		fitParamsF[0][8]=paramsScaled[15][0];
		fitParamsF[0][9]=rho;
		fitParamsF[1][0]=paramsScaled[8][0];
		fitParamsF[1][1]=paramsScaled[9][0];
		fitParamsF[1][2]=1-paramsScaled[10][0]-paramsScaled[11][0]-paramsScaled[12][0]-paramsScaled[13][0]-paramsScaled[14][0]-paramsScaled[15][0];
		fitParamsF[1][3]=paramsScaled[10][0];
		fitParamsF[1][4]=paramsScaled[11][0];
		fitParamsF[1][5]=paramsScaled[12][0];
		fitParamsF[1][6]=paramsScaled[13][0];
		fitParamsF[1][7]=paramsScaled[14][0];
		fitParamsF[1][8]=paramsScaled[15][0];
		fitParamsF[1][9]=rho;

		// Rows 0 and 1 are separate arrays, so changing one leaves the other as it is.
		return fitParamsF;
	}//end fit()
	
	/**
	 * RMS of the per-pair Euclidean residuals over digB.length pairs, computed as sqrt(sum(dx² +
	 * dy²) / n). Example: residuals (3, 4) and (0, 0) give sqrt(25/2) ≈ 3.54.
	 */
	private static double residualError(double[][] digB, double[][] didB, double[][] fitParams, double paramsCopy7, double rNorm){
		double durdt=0;
		double dist;
		double sum;
		double xbar;
		double ybar;
		double sumprime;
		double Hx;
		double Hy;
			
		//constant for the beta sum
		double c2=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
		// didB is read with the same index, so it needs at least digB.length rows.
		for(int i=0;i<digB.length;i++){
			double dx=digB[i][0]-fitParams[8][0];
			double dy=digB[i][1]-fitParams[9][0];
			// rNorm must be in the same units as the points: rho in scaled units during the loop,
			// and rho / f2reg for the pixel-space call.
			dist=Math.sqrt(dx*dx+dy*dy)/rNorm;
			sum=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
			xbar=sum*dx+fitParams[8][0];
			ybar=sum*dy+fitParams[9][0];
			double dxp=didB[i][0]-fitParams[8][0];
			double dyp=didB[i][1]-fitParams[9][0];
			dist=Math.sqrt(dxp*dxp+dyp*dyp)/rNorm;
			sumprime=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

			// Same forward model as the residual loop in fit, so this error matches what the
			// optimizer reduces.
			double zbar=fitParams[6][0]*xbar+fitParams[7][0]*ybar+paramsCopy7;
			Hx=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
			Hy=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
			double xdiff=didB[i][0]-Hx;
			double ydiff=didB[i][1]-Hy;
			durdt+=xdiff*xdiff+ydiff*ydiff;
		}
			
		// fit calls this only after confirming more than 16 pairs, so n is never zero here.
		durdt=Math.sqrt(durdt/digB.length);
		return durdt;
	}
	
	/**
	 * Half the sum of squared residuals, matching the 0.5 factor in the predicted reduction L. It
	 * equals 0.5·n·rmse²; for example, 20 pairs with rmse 0.1 give 0.1.
	 */
	private static double costFunction(double[][] digB, double[][] didB, double[][] fitParams, double paramsCopy7, double rNorm){
		double cost;
		double dist;
		double sum;
		double xbar;
		double ybar;
		double sumprime;
		double Hx;
		double Hy;
		
		//constant for the beta sum
		double c2=1-fitParams[10][0]-fitParams[11][0]-fitParams[12][0]-fitParams[13][0]-fitParams[14][0]-fitParams[15][0];
		cost=0;
		for(int i=0;i<digB.length;i++){
			double dx=digB[i][0]-fitParams[8][0];
			double dy=digB[i][1]-fitParams[9][0];
			dist=Math.sqrt(dx*dx+dy*dy)/rNorm;
			sum=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;
			xbar=sum*dx+fitParams[8][0];
			ybar=sum*dy+fitParams[9][0];
			double dxp=didB[i][0]-fitParams[8][0];
			double dyp=didB[i][1]-fitParams[9][0];
			dist=Math.sqrt(dxp*dxp+dyp*dyp)/rNorm;
			sumprime=c2+fitParams[10][0]*dist+fitParams[11][0]*dist*dist+fitParams[12][0]*dist*dist*dist+fitParams[13][0]*dist*dist*dist*dist
			+fitParams[14][0]*dist*dist*dist*dist*dist+fitParams[15][0]*dist*dist*dist*dist*dist*dist;

			double zbar=fitParams[6][0]*xbar+fitParams[7][0]*ybar+paramsCopy7;
			Hx=((fitParams[0][0]*xbar+fitParams[1][0]*ybar+fitParams[2][0])/zbar-fitParams[8][0])/sumprime+fitParams[8][0];
			Hy=((fitParams[3][0]*xbar+fitParams[4][0]*ybar+fitParams[5][0])/zbar-fitParams[9][0])/sumprime+fitParams[9][0];
			double xdiff=didB[i][0]-Hx;
			double ydiff=didB[i][1]-Hy;
			cost=cost+(xdiff*xdiff)+(ydiff*ydiff);
		}
		
		// The 0.5 factor keeps p a true ratio against L; removing it would double p and shift both
		// acceptance thresholds.
		cost=cost*.5;
		return cost;
	}


	/**
	 * Runs after the background work ends and releases the point arrays; the result stays
	 * available through get().
	 */
	@Override
	public void done() {
		srcPoints=null;
		dstPoints=null;
	}

	@Override
	protected Object doInBackground() {
		// Returns fit's result unchanged: null, a failure array, or the fitted three-row
		// parameters.
		return fit();
	}
}
