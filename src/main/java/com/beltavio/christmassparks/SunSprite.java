/*
 * Builds a cone mesh in buildMesh during construction, then a separate container of two square
 * planes sharing one material that carries a color filter effect and, when loading succeeds, a
 * texture. setAlpha goes to that shared material, so both planes change together. release detaches
 * texture and effect from the material, passes the texture and container to objects obtained from
 * the renderer, and clears the fields, so a second call does nothing.
 */
package com.beltavio.christmassparks;

import android.graphics.Bitmap;
import android.opengl.GLES20;

/**
 * Cone-shaped mesh plus two planes sharing one material; call release when done to detach the
 * texture and effect.
 */
public class SunSprite extends c.a.d{
	private float width;
	private float radius;
	private int rings;
	private int slices;
	private boolean withTexCoords;
	private boolean withColors;

	public c.a.d sprites;
	private c.a.o.b_2[] planes;

	private c.a.l.b_2 material;
	private ColorFilterEffect effect;
	public c.a.l.g.h centerTexture;

	public SunSprite(float scale, float width, float radius, int rings, int slices, boolean withTexCoords, boolean withColors,boolean dynamicData, Bitmap textureRef, c.a.m.f.a_2 colorFilter, float colorRatio){
		this.width = width;
		this.radius = radius;
		this.rings = rings;
		this.slices = slices;
		this.withTexCoords = withTexCoords;
		this.withColors = withColors;

		buildMesh(dynamicData);

		sprites = new c.a.d();
		planes = new c.a.o.b_2[2];

		material = new c.a.l.b_2();
		material.b(true);
		material.a(0);
		
		effect = new ColorFilterEffect( colorFilter, colorRatio );
		material.a(effect);

		// Load the texture
		try {
			// If this throws, the trace is printed, construction continues without the texture,
			// and centerTexture may stay null, which release checks.
			centerTexture = new c.a.l.g.h("centerTex", textureRef);


			centerTexture.a(1.0f);
			material.a(centerTexture);

		} catch (c.a.l.g.d.b_2 e) {

			e.printStackTrace();
		}
		// For example scale 1, radius 1, width 2 gives 1*(1*2*36/2) = 36.
		float planeSize = scale*(radius*2*36/width);
		
		for( int i=0; i<2; i++)
		{

			planes[i] = new c.a.o.b_2(planeSize, planeSize, 1,1, c.a.m.f.a_2.b_2.Z, true, true);
			c.a.o.b_2 plane = planes[i];
			plane.g( true );
			plane.e(false);
			plane.b(0);
			plane.d(true);
			plane.a(GLES20.GL_ONE,GLES20.GL_ONE_MINUS_SRC_ALPHA);
			plane.a(material);
			// Plane 0 sits at z 0 and plane 1 at -0.1, so the two never share a depth.
			plane.b(0.0, 0.0, -i / 10.0 );
			
			sprites.a( plane );
			
		}

	 }
	
	public void setAlpha( float alpha )
	{
 		material.b(alpha);
	}
	
	public void release( SceneRenderer renderer )
	{
		if(material != null )
		{
			if(centerTexture != null )
			{
				material.b( centerTexture );				
				renderer.h().b( centerTexture );
			}
	
			if( effect != null )
			{
				material.b(effect);
				effect = null;
				
			}
		
			material = null;					
		}
	
		if( sprites != null )
		{
			// The bound 2 matches the planes array made in the constructor.
			for( int i=0; i<2; i++)
			{
				sprites.c(planes[i] );
				planes[i] = null;
			}
			
			renderer.e().b( sprites );
			sprites = null;
		}
	}

	/**
	 * Vertices form a (rings+1) by (slices+1) grid whose column j = slices repeats the angle of j
	 * = 0, giving the seam its own texture coordinates; slices 4, rings 2 gives 15 vertices and 48
	 * indices.
	 */
	protected void buildMesh(boolean dynamicData) {

		
		int numVertices = (slices+1) * (rings+1);
		float positions[] = new float[3*numVertices];
		float normals[] = new float[3*numVertices];
		float textCoords[] = null;
		float colors[] = null;

		int numIndices = 2*slices * rings *3;
		int indices[] = new int[numIndices];
		int numIndexComponents = 0;

		// Compute positions and normals.
		float normLen = 1.0f/radius;
		int numVertexComponents = 0;
		
		for (int i=0; i<=rings; i++) {
			// Ring 0 is the apex at z 0 with zero radius; z and radius grow linearly to width and
			// radius.
			float z = width * ((float) i / (float) rings );
			float sectionRadius = radius * (float)i/ (float)rings;
			
			for (int j=0; j<=slices; j++) {
				double angle = (2.0f * (float) Math.PI * j / slices);

				// Compute position.
				float x = sectionRadius * (float) Math.cos(angle);
				float y = sectionRadius * (float) Math.sin(angle);

				// Normals are radial, scaled by 1/radius, so only outer-ring normals have unit
				// length.
				normals[numVertexComponents]   = normLen * x;
				positions[numVertexComponents] = x;
				numVertexComponents++;
				
				normals[numVertexComponents]   = normLen * y;
				positions[numVertexComponents] = y;
				numVertexComponents++;

				normals[numVertexComponents]   = 0;// this never changes 
				positions[numVertexComponents] = z;
				numVertexComponents++;

				// Add indices.
				if ((i>0) && (j>0)) {
					// Each cell with i>0 and j>0 adds two triangles, (i,j),(i,j-1),(i-1,j-1) and
					// (i,j),(i-1,j-1),(i-1,j), filling exactly rings*slices cells.
					int index = (slices+1) * i + j;
					indices[numIndexComponents++] = index;
					indices[numIndexComponents++] = index - 1;
					indices[numIndexComponents++] = (slices+1) * (i-1) + (j-1);
					indices[numIndexComponents++] = index;
					indices[numIndexComponents++] = (slices+1) * (i-1) + (j-1);
					indices[numIndexComponents++] = (slices+1) * (i-1) + j;
				}
			}
		}

		if( withTexCoords)
		{
			// Compute texture coordinates.
			int numTextCoordsComponents = 0;
			textCoords = new float[(rings+1) * (slices+1)*2];
			for (int i=0; i<=rings; i++) {
				// Counting j down gives the vertex at angle index j u = 1 - j/slices, reversing
				// the texture around the cone.
				for (int j=slices; j>=0; j--) {
					textCoords[numTextCoordsComponents] = (float) j / (float) slices;
					numTextCoordsComponents++;

					textCoords[numTextCoordsComponents] = (float) i / (float) rings;
					numTextCoordsComponents++;
				}
			}
		}

		if(withColors) {
			// Compute color per vertex
			int numColorComponents = 0;
			colors = new float[ 4*(rings+1) * (slices+1) ];
			for (int i=0; i<=rings; i++) {
				for (int j=0; j<=slices; j++) {

					colors[numColorComponents] = 1.0f;
					numColorComponents++;

					colors[numColorComponents] = 0.0f;
					numColorComponents++;

					colors[numColorComponents] = 0.0f;
					numColorComponents++;

					colors[numColorComponents] = 1.0f;
					numColorComponents++;
				}
			}
		}

		a(positions, normals, textCoords, colors, indices,dynamicData);
	}
}
