package unnamed;

///		a class representing a fixed-point 3D vector.
public class FixedVector {
	// x component of this vector
	public long xFixed;
    
	// y component of this vector
	public long yFixed;
	
	// z component of this vector
	public long zFixed;
    
	public long dxFixed;
    
	public long dyFixed;
	
	public long dzFixed;
    
	public byte flags;
    
    public int index;
    
    public int frameCount;
	
	// constructor
	// 		makes a new vector, from the given integer x, y and z components.
	public FixedVector (int ix, int iy, int iz, byte vectorFlags) {
		// build the vector
		if (ix < 0) {
            xFixed = FixedMath.makeFixed(-1, -ix, 0);
        } else {
            xFixed = FixedMath.makeFixed(1, ix, 0);
        }
		
		if (iy < 0) {
            yFixed = FixedMath.makeFixed(-1, -iy, 0);
        } else {
            yFixed = FixedMath.makeFixed(1, iy, 0);
        }
		
		if (iz < 0) {
            zFixed = FixedMath.makeFixed(-1, -iz, 0);
        } else {
            zFixed = FixedMath.makeFixed(1, iz, 0);
        }
        
        flags = vectorFlags;
        // index and frameCount start at zero; the delta fields keep their default of zero.
        index = 0;
        frameCount = 0;
	} // end of constructor
} // end of FixedVector
