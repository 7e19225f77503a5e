/*
 * Tests unit boxes against a tile map and against other units, nudges unit positions out of
 * collisions, and offers helpers for 2x3 integer transform matrices. scanCollision samples the map
 * cells under a unit's box in 20-pixel steps. It looks each tile up in moveTable and passes the
 * hit to checkOverlap, tryStep or applyPush, depending on the cell's shape code. evaluateMove and
 * evaluateMoveFrom build boxes from sprite rectangles through getBodyBox and getHitBox, and return
 * the checkOverlap code along with those boxes. Corner arrays are read the way isInside reads
 * them: x from t[0] to t[2], y from t[5] to t[3].
 */
package game;

public class MoveCalculator extends SpriteDataBase implements GameConstants {
	/**
	 * Six lookup tables, each a single row of 13 shape codes, all zero when created. tableIndex
	 * picks the table, and scanCollision indexes the row by tile>>3 plus one, so tile values -8 to
	 * 95 map onto entries 0 to 12.
	 */
	protected static byte[][][] moveTable={{new byte[13]},{new byte[13]},{new byte[13]},{new byte[13]},
	{new byte[13]},{new byte[13]}};
	/**
	 * Pixel size of one map cell; scanCollision advances its sample points by these and uses stepY
	 * to snap a sample to its cell's last row.
	 */
	int stepX=20;
	int stepY=20;

	public int tableIndex=0;
	public int scrollX=0;
	public int scrollY=0;

	public int cursorX=0;
	public int cursorY=0;
	public int pathStep=0;

	/**
	 * Map size in pixels; samples outside 0..mapWidth-1 or 0..mapHeight-1 are skipped, so nothing
	 * past the map collides.
	 */
	public int mapWidth;
	public int mapHeight;
	public int viewWidth=280;
	public int viewHeight=320;

	/**
	 * Returns 1000 plus the shape code of the first cell hit, or 3000 if nothing is hit; when
	 * resolve is true and unit is non-null it also pushes the unit out of that cell. Facing 1, 2,
	 * 4 or 8 chooses the starting edge and the way rows and samples advance.
	 */
	protected int scanCollision(Unit unit,int ux,int uy,int w,int h,short[][] map,int facing,boolean resolve){
		int x=ux;
		int y=uy;

		int colCode=1000;
		int spacing=20;
		int step=20;
		int edgeCells=2;
		int finalCode=3000;
		int px=ux;
		int py=uy;
		int depthCells=2;
		switch(facing){
		// Counts are ceilings, so a 45-pixel width gives 45/20+1 = 3 columns. The inner loop uses
		// <=, so it samples edgeCells+1 points, and the clamp keeps the extra point on the far
		// edge.
		case 1: {edgeCells=w/spacing+(w%spacing!=0?1:0);px=ux;py=uy;depthCells=h/step+(h%step!=0?1:0);}break;
		case 2: {edgeCells=w/spacing+(w%spacing!=0?1:0);px=ux;py=uy-h+1;depthCells=h/step+(h%step!=0?1:0);}break;
		case 8: {edgeCells=h/step+(h%step!=0?1:0);px=ux+w-1;py=uy;depthCells=w/spacing+(w%spacing!=0?1:0);}break;
		case 4: {edgeCells=h/step+(h%step!=0?1:0);px=ux;py=uy;depthCells=w/spacing+(w%spacing!=0?1:0);}break;
		}
		for(int j=0;j<depthCells;j++){
		 for(int i=0;i<=edgeCells;i++){
		  // x snaps to its cell's first column (47 becomes 40) and y to its cell's last row (45
		  // becomes 59), so map[x/20][y/20] reads the cell holding the sample.
		  x=px-px%spacing;
		  y=py+(stepY-py%step-1);
		  if(x>=0&&x<mapWidth&&y>=0&&y<mapHeight){
		  int tile=map[x/spacing][y/step];
		  tile=tile>>3;
		  // the tile type selects the collision shape of the cell
		  byte b=moveTable[tableIndex][0][tile+1];
		  switch(b){
		  case 0*1:
		   if(checkOverlap(ux,uy,w,h,x,y,spacing,step,facing)==1000){
			if(resolve&&null!=unit)applyPush(unit,boxCorners(ux,uy,w,h),boxCorners(x,y,spacing,step),facing);
			return colCode+b;
		   }
		   break;
		  case 1*1:
		   // Shape 1 blocks only facing 2, testing a zero-height strip at the unit's uy-h edge
		   // against the cell's first row (y-19); other facings pass through it.
		   if(facing==2&&checkOverlap(ux,uy-h+0,w,0,x,y-step+1,spacing,1,2)<3000){
			if(resolve&&null!=unit)applyPush(unit,boxCorners(ux,uy-h,w,0),boxCorners(x,y-step+1,spacing,1),2);
			return colCode+b;
		   }
		   break;
		  // Shapes 2 to 5 are slopes: tryStep gets a 500 to 1000 ratio, one pixel of y per two of
		  // x, with tx's sign picking the slope's direction and the sy offset where the line
		  // starts in the cell.
		  case 2*1:if(tryStep(unit,ux,uy,w,h,x,y+1,-1000,500,stepX,0,facing)){return colCode+b;};break;
		  case 3*1:if(tryStep(unit,ux,uy,w,h,x,y-(stepY>>1)+0,-1000,500,stepX,0,facing)){return colCode+b;};break;
		  case 4*1:if(tryStep(unit,ux,uy,w,h,x,y-stepY+1,1000,500,stepX,0,facing)){return colCode+b;};break;
		  case 5*1:if(tryStep(unit,ux,uy,w,h,x,y-(stepY>>1)+2,1000,500,stepX,0,facing)){return colCode+b;};break;
 		  case 6*1:
		  case 7*1:
		  if(checkOverlap(ux,uy,w,h,x,y,spacing,step,facing)==1000){
		    if(resolve&&null!=unit)applyPush(unit,boxCorners(ux,uy,w,h),boxCorners(x,y,spacing,step),facing);
		    return colCode+b;
		   }break;
		  case 8*1:
		   // Shape 8 also blocks only facing 2, comparing a 3-pixel strip of the unit with a
		   // zero-height line two pixels above the cell's last row.
		   if(facing==2&&checkOverlap(ux,uy,w,3,x,y-2,spacing,0,facing)<3000){
 		    if(resolve&&null!=unit)applyPush(unit,boxCorners(ux,uy,w,3),boxCorners(x,y-2,spacing,step),2);
		    return colCode+b;
		   }break;
		  default:
		   break;
		  }
		  }
          switch(facing){
		  case 1:
		  case 2:
		   px+=stepX;
		   if(px>ux+w){px=ux+w;}
		   break;
		  case 4:
		  case 8:
		   py-=stepY;
		   if(py<uy-h){py=uy-h;}
		   break;
          }
		 }
         // After each row the start moves one cell deeper into the box and back to the starting
         // edge; facing 3 keeps the default two rows of three samples and moves right.
         switch(facing){
		 case 1:
		  py-=stepY;
          if(py<uy-h){py=uy-h;}
		  px=ux;
		  break;
		 case 2:
		  py+=stepY;
          if(py>uy+h){py=uy+h;}
		  px=ux;
		  break;
		 case 4:
		 case 8:
		  px-=stepX;
		  if(px<ux-w){px=ux-w;}
		  py=uy;
		  break;
		 case 3:
		  px+=stepX;
		  if(px>ux+w){px=ux+w;}
		  py=uy;
		  break;
         }
		}
		return finalCode;
	}
	/**
	 * Holds the target's hit box in t[0..3] and meUnit's body box in t[4..7]. t[8] is the
	 * checkOverlap code offset by meUnit.unitType+500, or the result is null when that sum falls
	 * outside 1000 to 2999. Direction 2 first collapses the first box to a zero-height line at
	 * t[1]-t[3].
	 */
	public int [] evaluateMoveFrom(Unit targetUnit,int direction,
		Unit meUnit,int facing,int scanDirection ){
		int[] t=new int[9];
		int[] hitBox=getHitBox(targetUnit);
		for(int i=0;i<hitBox.length;i++){
			t[i]=hitBox[i];
		}
		int[] bodyBox=getBodyBox(meUnit);
		for(int i=0;i<bodyBox.length;i++){
			t[i+4]=bodyBox[i];
		}
		switch(direction){
		case 2:
			t[1]-=t[3];
			t[3]=0;
		default:
		}
		
		// The code is shifted by unitType+500, so a unitType of 0 turns a touch (2000) into 2500 and an
		// overlap (1000) into 1500.
		t[8]=checkOverlap(t[0],t[1],t[2],t[3],t[4],t[5],t[6],t[7],scanDirection)+meUnit.unitType+500;
		if(t[8]<1000||t[8]>=3000){
			t=null;
		}
		return t;
	}
	/**
	 * Same as evaluateMoveFrom but with two body boxes and targetUnit.unitType as the offset. With
	 * unitType 600, an overlap gives 2100 and is kept, while a touch gives 3100 and returns null.
	 */
	public int [] evaluateMove(Unit meUnit,int direction,Unit targetUnit,int facing,int scanDirection){
		int[] t=new int[9];
		int[] body1=getBodyBox(meUnit);
		for(int i=0;i<body1.length;i++){
			t[i]=body1[i];
		}
		int[] body2=getBodyBox(targetUnit);
		for(int i=0;i<body2.length;i++){
			t[i+4]=body2[i];
		}
		switch(direction){
		case 2:
			t[1]-=t[3];
			t[3]=0;
		default:
		}
		
		t[8]=checkOverlap(t[0],t[1],t[2],t[3],t[4],t[5],t[6],t[7],scanDirection)+targetUnit.unitType+500;
		if(t[8]<1000||t[8]>=3000){
			t=null;
		}
		return t;
	}
	/**
	 * Picks the rectangle index from animData by sprite, facing[0] and frame. Rectangle y is
	 * subtracted from unit.y, so a unit at (100,200) with rectangle {-10,0,10,30} gives x 90, y
	 * 200, width 20, height 30.
	 */
	protected int[] getBodyBox(Unit unit){
		int[] t=new int[4];
		int type=unit.spriteType;
		short frame=animData[type][unit.facing[0]][unit.frame][1];
		t[0]=unit.x+bodyRects[type][frame][0];
		t[1]=unit.y-bodyRects[type][frame][1];
		t[2]=bodyRects[type][frame][2]-bodyRects[type][frame][0];
		t[3]=bodyRects[type][frame][3]-bodyRects[type][frame][1];
		return t;
	}
	/**
	 * Same as getBodyBox but reads hitRects.
	 */
	protected int[] getHitBox(Unit unit){
		int[] t=new int[4];
		int type=unit.spriteType;
		short frame=animData[type][unit.facing[0]][unit.frame][1];
		t[0]=unit.x+hitRects[type][frame][0];
		t[1]=unit.y-hitRects[type][frame][1];
		t[2]=hitRects[type][frame][2]-hitRects[type][frame][0];
		t[3]=hitRects[type][frame][3]-hitRects[type][frame][1];
		return t;
	}
	/**
	 * Compares corner 2 (tx>0) or corner 3 (tx<0) of the box with the line through (sx,sy) of
	 * slope ty/tx. On contact it shifts unit.y onto the line and returns true. A dir of 0 falls
	 * back to unit.rotation, and a colorIndex other than 0 returns false.
	 */
	protected boolean tryStep(Unit unit,int ux,int uy,int w,int h,int sx,int sy,int tx,int ty,int step,int colorIndex,int dir){
		int[] corners=boxCorners(ux,uy,w,h);
		dir=dir==0?unit.rotation:dir;
		switch(colorIndex){
		case 0:
			if(tx>0){
				int corner=2;
				switch(dir){
				case 8:
					// With tx 1000, ty 500, sx 40, sy 60 and the corner at (50,60), the test 50 >=
					// 41 passes and unit.y grows by 10*500/1000 - 0 = 5.
					if(corners[2*corner]>=sx+1+(corners[2*corner+1]-sy)*tx/ty){
						if(null!=unit)unit.y+=(corners[2*corner]-sx)*ty/tx-(corners[2*corner+1]-sy);
						return true;
					}
					break;
				case 2:
					if(corners[2*corner]<sx+step&&corners[2*corner]>=sx){
						if(corners[2*corner+1]<=sy+2+(corners[2*corner]-sx)*ty/tx){
							if(null!=unit)unit.y+=(corners[2*corner]-sx)*ty/tx-(corners[2*corner+1]-sy)+2+0;
							return true;
						}
					}else if(isInside(sx+step-1,sy+step*ty/tx,corners)){
						if(null!=unit)unit.y+=sy+step*ty/tx-corners[5]+1;
						return true;
					}
					break;
		
				}
			
			}else if(tx<0){
				int corner=3;
				switch(dir){
				case 4:
					if(corners[2*corner]<=sx+(sy-corners[2*corner+1])*-tx/ty){
						if(null!=unit)unit.y+=sy-corners[2*corner+1]-(corners[2*corner]-sx)*-ty/tx;
						return true;
					}break;
				case 2:
					if(corners[2*corner]<sx+step&&corners[2*corner]>sx){
						if(corners[2*corner+1]<=sy+2-(corners[2*corner]-sx)*ty/-tx){
							if(null!=unit)unit.y+=sy-corners[2*corner+1]-(corners[2*corner]-sx)*ty/-tx+2;
							return true;
						}
					}else if(isInside(sx,sy,corners)){
						if(null!=unit)unit.y+=sy-corners[5]+2;
						return true;
					}break;
				}
			}
		case 1:
		
		}
		return false;
	}protected boolean isInside(int x,int y,int[] t){
		if(x>=t[0]&&x<=t[2]&&y>=t[5]&&y<=t[3]){
			return true;
		}
		return false;
	}
	// returns 1000 when the boxes overlap, 2000 when they touch on the given side, 3000 otherwise
	protected int checkOverlap(int ux,int uy,int w,int h,int x,int y, int width,int height,int direction){
		int finalCode=3000;
		int[] t1=boxCorners(ux,uy,w,h);
		int[] t2=boxCorners(x,y,width,height);
		// Only a box with both sizes zero is skipped; a zero-height strip with a width can still
		// collide.
		if((w==0&&h==0)||(width==0&&height==0)){
			return finalCode;
		}
		// A corner of either box inside the other means overlap.
		for(int i=0;i<4;i++){
			if(t1[i*2]>=t2[0]&&t1[i*2]<=t2[2]&&t1[i*2+1]<=t2[3]&&t1[i*2+1]>=t2[5]){
				return 1000;
			}
			if(t2[i*2]>=t1[0]&&t2[i*2]<=t1[2]&&t2[i*2+1]<=t1[3]&&t2[i*2+1]>=t1[5]){
				return 1000;
			}
		}
		// Catches boxes that cross like a plus sign, with no corner inside: t2 fits within t1's x
		// range but reaches past both of t1's y bounds; the next test is the mirror case.
		if(t2[0]>=t1[0]&&t2[2]<=t1[2]&&t2[1]>=t1[3]&&t2[7]<=t1[5]){
			return 1000;
		}
		if(t1[0]>=t2[0]&&t1[2]<=t2[2]&&t1[1]>=t2[3]&&t1[7]<=t2[5]){
			return 1000;
		}
		// Touching needs the facing edge exactly one pixel from the other box's opposite edge and
		// some shared extent on the other axis; a two-pixel gap returns 3000.
		switch(direction){
		case 1*1:
			if(t1[1]==t2[5]-1&&((t1[0]>=t2[0]&&t1[0]<=t2[2])||(t1[2]>=t2[0]&&t1[2]<=t2[2])
			  ||(t2[0]>=t1[0]&&t2[0]<=t1[2])||(t2[2]>=t1[0]&&t2[2]<=t1[2]))){
			  return 2000;
			}
			break;
		case 2*1:
			if(t1[5]==t2[1]+1&&((t1[0]>=t2[0]&&t1[0]<=t2[2])||(t1[2]>=t2[0]&&t1[2]<=t2[2])
			  ||(t2[0]>=t1[0]&&t2[0]<=t1[2])||(t2[2]>=t1[0]&&t2[2]<=t1[2]))){
			  return 2000;
			}
			break;
		case 4*1:
			if(t1[0]==t2[2]+1&&((t1[1]<=t2[1]&&t1[1]>=t2[7])||(t1[7]<=t2[1]&&t1[7]>=t2[7])
			  ||(t2[1]<=t1[1]&&t2[1]>=t1[7])||(t2[7]<=t1[1]&&t2[7]>=t1[7]))){
			  return 2000;
			}
			break;
		case 8*1:
			if(t1[2]==t2[0]-1&&((t2[1]<=t1[1]&&t2[1]>=t1[7])||(t2[7]<=t1[1]&&t2[7]>=t1[7])
			  ||(t1[1]<=t2[1]&&t1[1]>=t2[7])||(t1[7]<=t2[1]&&t1[7]>=t2[7]))){
			  return 2000;
			}
			break;
		default:
		}
		return finalCode;
	}
	/**
	 * Only the first set bit, tested in the order 1, 2, 4, 8, is applied. Direction 1 with
	 * actor[1] 50 and obst[5] 45 subtracts 6 from unit.y. Direction 2 leaves a two-pixel margin,
	 * the others one.
	 */
	protected void applyPush(Unit unit,int[] actor,int[] obst,int direction){
		if((direction&1)==1){
			unit.y-=actor[1]-obst[5]+1;
		}else if((direction&2)==2){
			unit.y+=obst[1]-actor[5]+2;
		}else if((direction&4)==4){
			unit.x+=obst[2]-actor[0]+1;
		}else if((direction&8)==8){
			unit.x-=actor[2]-obst[0]+1;
		}
	}
	/**
	 * data[1..6] become two rows of two linear entries and a translation; data[0] is not read.
	 */
	public int[][] toMatrix(short[] data) {
		int[][]t=new int[2][3];
		t[0][0]=data[1];
		t[0][1]=data[2];
		t[0][2]=data[3];
		t[1][0]=data[4];
		t[1][1]=data[5];
		t[1][2]=data[6];
		return t;
	}
	/**
	 * Applies the linear part to the vector in point[3], point[4], then offsets the matrix's
	 * translation by it through shiftPoint, using the code from classifyRotation.
	 */
	public int[] transformPoint(short[] point,short[] data){
		int[]p=new int[2];
		int[][] t=toMatrix(data);
		short x=point[3];
		short y=point[4];
		int mx=x*t[0][0]+y*t[1][0];
		int my=x*t[0][1]+y*t[1][1];
		int rotationCode=classifyRotation(t);
		p[0]=t[0][2];
		p[1]=t[1][2];
		p=shiftPoint(p,rotationCode,mx,my);
		return p;
	}
	/**
	 * Changes and returns originPoint itself: codes 2 and 5 add both components, 4 adds x, 6 adds
	 * y, 1 subtracts x, 3 subtracts y, and 0, 7 or -1 leave it unchanged.
	 */
	public int[] shiftPoint(int[] originPoint,int direction,int relVectorX,int relVectorY) {
		int[] p=originPoint;
		switch(direction) {
		case 1:p[0]-=relVectorX;break;
		case 2:p[0]+=relVectorX;p[1]+=relVectorY;break;
		case 3:p[1]-=relVectorY;break;
		case 4:p[0]+=relVectorX;;break;
		case 5:p[0]+=relVectorX;p[1]+=relVectorY;break;
		case 6:p[1]+=relVectorY;break;
		default:break;
		}
		return p;
	}
	public int[] multiplyVector(int[][] t,int[] v,boolean abs){
		int[] p=new int[2];
		p[0]=v[0]*t[0][0]+v[1]*t[1][0];
		p[1]=v[0]*t[0][1]+v[1]*t[1][1];
		if(abs){
			p[0]=Math.abs(p[0]);
			p[1]=Math.abs(p[1]);
		}
		return p;
	}
	/**
	 * Composes as if each matrix had a third row 0 0 1: the result's translation is m1's linear
	 * part applied to m2's translation, plus m1's own.
	 */
	public int[][] multiplyMatrix(int[][] m1,int m2[][]){
		int[][]t=new int[2][3];
		t[0][0]=m1[0][0]*m2[0][0]+m1[0][1]*m2[1][0];
		t[0][1]=m1[0][0]*m2[0][1]+m1[0][1]*m2[1][1];
		t[0][2]=m1[0][0]*m2[0][2]+m1[0][1]*m2[1][2]+m1[0][2];
		t[1][0]=m1[1][0]*m2[0][0]+m1[1][1]*m2[1][0];
		t[1][1]=m1[1][0]*m2[0][1]+m1[1][1]*m2[1][1];
		t[1][2]=m1[1][0]*m2[0][2]+m1[1][1]*m2[1][2]+m1[1][2];
		return t;
	}
	public int[] multiplyVectorShort(short[] vector,short[] data,boolean abs){
		int[] p=new int[2];
		int[][] t=toMatrix(data);
		short x=vector[3];
		short y=vector[4];
		p[0]=x*t[0][0]+y*t[1][0];
		p[1]=x*t[0][1]+y*t[1][1];
		if(!abs){
			p[0]=Math.abs(p[0]);
			p[1]=Math.abs(p[1]);
		}
		return p;
	}
	/**
	 * Recognizes the eight linear parts made of -1, 0 and 1 that rotate by a multiple of 90
	 * degrees or mirror, returning 0 to 7; identity gives 0 and a half turn gives 2. Any other
	 * matrix, or null, gives -1.
	 */
	public int classifyRotation(int[][] t) {
		if(null==t)return -1;
		switch(t[0][0]) {
		case 1:
			if(t[0][1]==0&&t[1][0]==0&&t[1][1]==1) {
				return 0;
			}
			if(t[0][1]==0&&t[1][0]==0&&t[1][1]==-1) {
				return 6;
			}
			break;
		case 0:
			if(t[0][1]==-1&&t[1][0]==1&&t[1][1]==0) {
				return 1;
			}
			if(t[0][1]==1&&t[1][0]==-1&&t[1][1]==0) {
				return 3;
			}
			if(t[0][1]==1&&t[1][0]==1&&t[1][1]==0) {
				return 7;
			}
			if(t[0][1]==-1&&t[1][0]==-1&&t[1][1]==0) {
				return 5;
			}
			break;
		case -1:
			if(t[0][1]==0&&t[1][0]==0&&t[1][1]==1) {
				return 4;
			}
			if(t[0][1]==0&&t[1][0]==0&&t[1][1]==-1) {
				return 2;
			}
			break;
		}
		return -1;
	}
}
