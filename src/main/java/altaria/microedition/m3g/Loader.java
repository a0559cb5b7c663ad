/*
 * Parses resource data into Object3D graphs. load opens a named resource and checks its first
 * byte: 0x89 or 0xFF goes to loadImage for a single Image2D, and 0xAB starts a sequence of
 * sections, each copied raw or zlib-inflated into the shared buffer m_ba. The type switch and the
 * load* helpers decode each object record through the read* cursor methods, which advance m_bi,
 * and append the object to m_objects so later records can refer to it by index through readObj.
 * load returns the objects no other record referenced. All of this state is static, so only one
 * load may run at a time.
 */
package altaria.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.Inflater;

import x.X;

public class Loader
{
static final boolean TRACE = false;

/**
 * Capacity of the object table; slot 0 is reserved, so a file with more records than the remaining
 * slots overflows objectsAdd and load returns null.
 */
static final int OMAX = 200;
/**
 * Object table indexed by reference number; slot 0 stays null so a reference of 0 means no object.
 */
static Object3D[] m_objects;
/**
 * Next free slot in m_objects, starting at 1 for each load.
 */
static int m_oi;
/**
 * Set for every index some record referred to; filled slots left unset are the roots that load
 * returns.
 */
static boolean[] m_oref;

private static void objectsAdd(Object3D object)
{
	// Indices are handed out in record order, so a record's position in the file is its reference
	// number.
	m_objects[m_oi++] = object;
}

/**
 * Resolves a reference read from the data and marks it as used. Index 0 gives null without
 * marking, and an index not yet filled also gives null, so a record can only refer to records
 * before it.
 */
private static Object3D getObject(int index)
{
	Object3D result;
	if (index == 0)
	{
		result = null;
	}
	else
	{
		m_oref[index] = true;
		result = m_objects[index];
	}
	return result;
}

/*=============================================================================
Methods:
=============================================================================*/

public static Object3D[] load(String name)
throws IOException
{
	Object3D[] result;
	InputStream in = null;
try {
	int compressionScheme, i, j, ot, on, b0, n, nn;
	in = X.m_sys.xResOpen(name);
	if (in == null)
	{
		result = null;
	}
	else
	{
		// The first byte picks the format and is consumed here, which is why loadImage receives it
		// as an argument.
		b0 = in.read();
		if (b0 == 0x89 || b0 == 0xFF)
		{
			result = loadImage(in, b0);
		}
		else if (b0 == 0xAB)
		{
			// Note: OMAX must be greater than the number of objects in ab file, due to referencing to all objects.
			m_objects = new Object3D[OMAX];
			m_oref = new boolean[OMAX];

			// Slot 0 is kept for the null reference.
			m_oi = 1;
			// Skips 11 more bytes, so 12 bytes including 0xAB come before the first section.
			for (i = 1; i < 12; i++)
			{
				in.read();
			}

			while (true)
			{
				// One file can contain multiple sections.
				compressionScheme = in.read();
				// if compression scheme was EOF byte, then break out
				if (compressionScheme == -1)
				{
					break;
				}
				
				// Both lengths are little-endian ints read from the stream itself, not from m_ba.
				int totalSectionLength = readInt(in);
				int uncompressedLength = readInt(in);

				// Each section replaces the buffer, but m_oi is not reset, so indices keep
				// counting across sections.
				m_ba = new byte[uncompressedLength];
				m_bi = 0;
				
				if (compressionScheme == 0) {
					X.xReadFully(in, m_ba, 0, uncompressedLength);
				}
				else if (compressionScheme == 1) {
					// The 13 bytes are the scheme byte, the two length ints and the checksum int
					// after the data; the rest of the section is compressed payload.
					int compressedLength  = totalSectionLength - 13;
					byte[] compressedData = new byte[compressedLength];
					
					X.xReadFully(in, compressedData, 0, compressedLength);
					
					Inflater decompresser = new Inflater();
					decompresser.setInput(compressedData, 0, compressedLength);
					// inflate writes at most m_ba.length bytes; any other count than
					// uncompressedLength ends the load with an exception.
					int resultLength = decompresser.inflate(m_ba);
					decompresser.end();

					if (resultLength != uncompressedLength) {
						throw new IOException("Unable to decompress data.");
					}
				}
				else
				{
					throw new IOException("Unknown compression scheme.");
				}

				// The checksum is read only to move the stream past it.
				readInt(in); // section checksum
				m_bi = 0;
				while (m_bi < uncompressedLength)
				{
					// Each record is a type byte, a length int and a body; n is the offset just
					// past the body, e.g. a record at offset 0 with length 20 has its body at 5
					// and n of 25.
					ot = readByte();
					on = readInt();
					n = m_bi + on;
					switch (ot)
					{
					case 1: // Animation Controller
						{
							AnimationController p = new AnimationController();
							loadObject3D(p);
							objectsAdd(p);
							p.m_speed = readFloat();
							p.m_weight = readFloat();
							p.m_activeIntervalStart = readInt();
							p.m_activeIntervalEnd = readInt();
							p.m_referenceSequenceTime = readFloat();
							p.m_referenceWorldTime = readInt();
						}
						break;
					case 2: // Animation Track
						{
							AnimationTrack p = new AnimationTrack();
							loadObject3D(p);
							objectsAdd(p);
							p.m_keyframe = (KeyframeSequence)readObj();
							p.m_controller = (AnimationController)readObj();
							p.m_propertyId = readInt();
						}
						break;
					case 3: // Appearance
						{
							Appearance p = new Appearance();
							loadObject3D(p);
							p.setLayer(readByte());
							p.setCompositingMode((CompositingMode)readObj());
							p.setFog((Fog)readObj());
							p.setPolygonMode((PolygonMode)readObj());
							p.setMaterial((Material)readObj());
							nn = readInt(); // number of textures
							for (i = 0; i < nn; i++)
							{
								p.setTexture(i, (Texture2D)readObj());
							}
							objectsAdd(p);
						}
						break;
					case 4: // Background
						{
							Background p = new Background();
							loadObject3D(p);
							// The background colour includes alpha, giving 0xAARRGGBB.
							p.setColor(readRGBA());
							p.setImage((Image2D)readObj());
							int modeX = readByte();
							int modeY = readByte();
							p.setImageMode(modeX, modeY);
							int cropX = readInt();
							int cropY = readInt();
							int cropWidth = readInt();
							int cropHeight = readInt();
							p.setCrop(cropX, cropY, cropWidth, cropHeight);
							p.setDepthClearEnable(readBoolean());
							p.setColorClearEnable(readBoolean());
							objectsAdd(p);
						}
						break;
					case 5: // Camera
						{
							Camera p = new Camera();
							loadNode(p);
							int projectionType = readByte();
							// A generic projection stores 16 matrix floats; every other type
							// stores four floats instead.
							if (projectionType == 48) // generic
							{
								Transform t = new Transform();
								t.set(readMatrix());
							}
							else
							{
								float fovy = readFloat();
								float aspect = readFloat();
								float neard = readFloat();
								float fard = readFloat();
								if (projectionType == 49) // parallel
								{
								}
								else
								{
									p.setPerspective(fovy, aspect, neard, fard);
								}
							}
							objectsAdd(p);
						}
						break;
					case 6: // CompositingMode
						{
							CompositingMode p = new CompositingMode();
							loadObject3D(p);
							p.setDepthTestEnable(readBoolean());
							p.setDepthWriteEnable(readBoolean());
							p.setColorWriteEnable(readBoolean());
							p.setAlphaWriteEnable(readBoolean());
							p.setBlending(readByte());
							// The threshold byte is scaled to 0..1, so 128 gives about 0.502.
							p.setAlphaThreshold(readByte() / 255f);
							p.setDepthOffsetFactor(readFloat());
							p.setDepthOffsetUnits(readFloat());
							objectsAdd(p);
						}
						break;
					case 8: // PolygonMode
						{
							PolygonMode p = new PolygonMode();
							loadObject3D(p);
							p.setCulling(readByte());
							p.setShading(readByte());
							p.setWinding(readByte());
							p.setTwoSidedLightingEnable(readBoolean());
							p.setLocalCameraLightingEnable(readBoolean());
							p.setPerspectiveCorrectionEnable(readBoolean());
							objectsAdd(p);
						}
						break;
					case 9: // Group
						{
							Group p = new Group();
							loadGroup(p);
							objectsAdd(p);
						}
						break;
					case 10: // Image2D
						{
							Image2D p = new Image2D();
							loadObject3D(p);
							int format = readByte();
							boolean isMutable = readBoolean();
							int width = readInt();
							int height = readInt();
							// Immutable images carry palette and pixel data; mutable ones are
							// created from format and size alone.
							if (!isMutable)
							{
								int paletteSize = readInt();
								byte[] palette = null;
								// A palette size of 0 means the pixels are given directly.
								if (paletteSize > 0)
								{
									palette = new byte[paletteSize];
									readFully(palette);
								}
								int pixelSize = readInt();
								byte[] pixel = new byte[pixelSize];
								readFully(pixel);
								if (palette == null)
								{
									p.create(format, width, height, pixel);
								}
								else
								{
									// TODO CLUT
								}
							}
							else
							{
								p.create(format, width, height);
							}
							objectsAdd(p);
						}
						break;
					case 11: // TriangleStripArray
						{
						
							TriangleStripArray p = new TriangleStripArray();
							loadObject3D(p);
							
							int encoding = readByte(); // encoding
							int firstIndex = 0;
							int[] indices = null;
							
							// Encodings 0, 1 and 2 give only a start index, read as int, byte or
							// short, for implicit consecutive indices; 128, 129 and 130 give an
							// explicit index list of that width. Any other value leaves firstIndex
							// 0 and no list.
							if (encoding == 0) {
							
								firstIndex = readInt();
							}
							else if (encoding == 1) {

								firstIndex = readByte();
							}

							else if (encoding == 2) {

								firstIndex = readShort();
							}
							else if (encoding == 128) {

								int numIndices = readInt();
								indices = new int[numIndices];
								for(i = 0; i < numIndices; i++) {
									indices[i] = readInt();
								}
							}
							else if (encoding == 129) {

								int numIndices = readInt();
								indices = new int[numIndices];
								for(i = 0; i < numIndices; i++) {
									indices[i] = readByte();
								}
								
							}
							else if (encoding == 130) {

								int numIndices = readInt();
								indices = new int[numIndices];
								for(i = 0; i < numIndices; i++) {
									indices[i] = readShort();
								}
								
							}

							int numStripLengths = readInt();
							int[] stripLengths = new int[numStripLengths];
							for(i = 0; i < numStripLengths; i++) {
								stripLengths[i] = readInt();
							}
							
							// Implicit indices pass the start truncated to short; an explicit list
							// passes 0 as the start.
							if (indices == null) {
								p.create((short) firstIndex, null, stripLengths);
							}
							else {
								p.create((short) 0, indices, stripLengths);
							}

							
							objectsAdd(p);
						}
						break;
					case 12: // Light
						{
							Light p = new Light();
							loadNode(p);
							float constant = readFloat();
							float linear = readFloat();
							float quadratic = readFloat();
							p.setAttenuation(constant, linear, quadratic);
							int color = readRGB();
							p.setColor(color);
							int mode = readByte();
							p.setMode(mode);
							float intensity = readFloat();
							p.setIntensity(intensity);
							float spotAngle = readFloat();
							p.setSpotAngle(spotAngle);
							float spotExponent = readFloat();
							p.setSpotExponent(spotExponent);
							objectsAdd(p);
						}
						break;
					case 14: // Mesh
						{
							Mesh p = new Mesh();
							loadMesh(p);
							objectsAdd(p);
						}
						break;
					case 16: // SkinnedMesh
						{
							SkinnedMesh p = new SkinnedMesh();
							loadMesh(p);
							objectsAdd(p);
							// The skeleton group must be an earlier record; it is rendered with
							// the transform from g.cat(null) and then skeletonized before the bone
							// entries below are attached.
							Group g = (Group)readObj(); // Transformable
							p.m_skeleton = g;
							g.render(g.cat(null), 1f);
							g.skeletonize();
							nn = readInt();
							// Each bone entry is a node reference, first vertex, vertex count and
							// weight, while addTransform takes the weight before the vertex range.
							for (i = 0; i < nn; i++)
							{
								Node b = (Node)readObj();
								int firstVertex = readInt();
								int vertexCount = readInt();
								int weight = readInt();
								p.addTransform(b, weight, firstVertex, vertexCount);
							}
						}
						break;
					case 17: // Texture2D
						{
							Texture2D p = new Texture2D();
							// Texture2D records begin with the full Transformable fields, not only
							// the Object3D ones.
							loadTransformable(p);
							p.setImage((Image2D)readObj());
							int blendColor = readRGB();
							p.setBlendColor(blendColor);
							int blending = readByte();
							p.setBlending(blending);
							int wrapS = readByte();
							int wrapT = readByte();
							p.setWrapping(wrapS, wrapT);
							int levelFilter = readByte();
							int imageFilter = readByte();
							p.setFiltering(levelFilter, imageFilter);
							objectsAdd(p);
						}
						break;
					case 19: // KeyFrameSequence
						{
							loadKeyframe();
						}
						break;
					case 20: // VertexArray
						{
						
							VertexArray p = new VertexArray();
							loadObject3D(p);
							
							int componentSize = readByte();
							int componentCount = readByte();
							int encoding = readByte();
							int vertexCount = readShort();
							
							p.create(vertexCount, componentCount, componentSize);

							if (componentSize == 1) {
								
								byte[] values = new byte[componentCount * vertexCount];
								
								// encoding 0 is raw, otherwise each component is delta encoded from the
								// same component of the previous vertex
								if (encoding == 0) {
									readFully(values);
								}
								else {
									for (i = 0; i < vertexCount * componentCount; i++) {
										// Example with 3 components: values[0..2] are the raw
										// deltas and values[3] is values[0] plus the next byte;
										// the byte cast wraps sums, so 120 plus 10 gives -126.
										byte previousValue = i < componentCount ? 0 : values[i - componentCount];
										
										values[i] = (byte) (previousValue + (byte) readByte());
									}
								}
								
								p.set(0, vertexCount, values);
							}
							else {
							
								short[] values = new short[componentCount * vertexCount];
								
								// encoding 0 is raw, otherwise each component is delta encoded from the
								// same component of the previous vertex
								if (encoding == 0) {
									for (i = 0; i < componentCount * vertexCount; i++) {
										values[i] = (short) readShort();
									}
								}
								else {
									for (i = 0; i < componentCount * vertexCount; i++) {
										// Same delta scheme, wrapping at 16 bits.
										short previousValue = i < componentCount ? 0 : values[i - componentCount];
										values[i] = (short) (previousValue + (short) readShort());
									}
								}
								
								p.set(0, vertexCount, values);
							}
							
							objectsAdd(p);
						}
						break;
					case 21: // VertexBuffer
						{
							VertexBuffer p = new VertexBuffer();
							loadObject3D(p);

							p.setDefaultColor(readRGBA());
							
							VertexArray positions = (VertexArray) readObj();
							// The three bias floats come before the scale in the data, while
							// setPositions takes the scale first.
							float[] bias = new float[] { readFloat(), readFloat(), readFloat() };
							float scale = readFloat();

							p.setPositions(positions, scale, bias);
							
							p.setNormals((VertexArray) readObj());
							p.setColors((VertexArray) readObj());

							int texCoordArrayCount = readInt();
							// Each texture coordinate array has its own bias and scale in the same
							// layout as the positions.
							for (i = 0; i < texCoordArrayCount; i++) {
								VertexArray texcoords = (VertexArray) readObj();
								bias = new float[] { readFloat(), readFloat(), readFloat() };
								scale = readFloat();
								
								p.setTexCoords(i, texcoords, scale, bias);
							}

							objectsAdd(p);
						}
						
						break;
					case 0: // Header
						// The header takes an index like any record but stores null, so references
						// to it resolve to null.
						objectsAdd(null);
						break;
					case 22: // World
						{
							World p = new World();
							objectsAdd(p);
							loadGroup(p);
							p.setActiveCamera((Camera)readObj());
							p.setBackground((Background)readObj());
						}
						break;
					default: // a type not read still takes its index
						objectsAdd(null);
						break;
					}
					// Jumping to n rather than trusting the parser's position skips any fields a
					// case did not read, and unknown types entirely.
					m_bi = n;
				} // while (m_bi < uncompressedLength)
			} // while (true)
			// unreference unused objects
			m_ba = null;

			// The first pass counts unreferenced objects so the result array can be sized exactly.
			i = 0;
			for (j = 1; j < m_oi; j++) {
				if (m_objects[j] != null && m_oref[j] == false) {
					i += 1;
				}
			}

			result = new Object3D[i];
			j = 0;
			// The second pass walks from the highest index down to 1, so roots come out in reverse
			// file order. Example: VertexArray at 2, a VertexBuffer at 3 referring to it, a Mesh
			// at 4 referring to 3 and a World at 5 referring to 4 give a result holding only the
			// World.
			for (i = m_oi - 1; i!=0;) {
				Object3D q = m_objects[i];
				if (q != null && m_oref[i] == false) {
					result[j++] = q;
				}
				--i;
			}
			m_objects = null;
		}
		else
		{
			result = null;
		}
	}
} catch (Exception e) {
	// Any failure, such as overflowing m_objects, a cast on a mismatched reference or reading past
	// m_ba, makes load return null instead of throwing.
	result = null;
} finally {
	// The stream is closed on every path; only an exception from close itself leaves load.
	if (in != null) in.close();
}
	return result;
}

/**
 * Reads the Node fields, then the child references; a reference that resolves to null is skipped.
 */
private static void loadGroup(Group group)
{
	loadNode(group);
	int count = readInt(); // number of child nodes
	for (int i = 0; i < count; i++)
	{
		Object3D p = readObj();
		if (p != null)
		{
			group.addChild((Node)p);
		}
	}
}

/**
 * Rebuilds the whole image data: the buffer is sized from available() plus one, and the first byte
 * already consumed by load goes back at index 0 before one Image2D is decoded.
 */
public static Object3D[] loadImage(InputStream in, int b0)
throws IOException
{
	int n = in.available();
	byte[] ba = new byte[n+1];
	ba[0] = (byte)b0;
	X.xReadFully(in, ba, 1, n);
	Object3D[] result = new Object3D[1];
	Image2D img = new Image2D();
	X.m_sys.xImageDecode(img, ba);
	result[0] = img;
	return result;
}

private static void loadKeyframe()
{
	KeyframeSequence p = new KeyframeSequence();
	loadObject3D(p);
	objectsAdd(p);
	p.m_interpolation = readByte();
	p.m_repeatMode = readByte();
	int encoding = readByte();
	p.m_duration = readInt();
	p.m_validRangeFirst = readInt();
	p.m_validRangeLast = readInt();
	int componentCount = readInt();
	p.m_componentCount = componentCount;
	int keyframeCount = readInt();
	p.m_keyframeCount = keyframeCount;
	// Each keyframe is its time followed by its components, so the stride is componentCount + 1; 2
	// keyframes of 3 components give t0,a,b,c,t1,a,b,c. For other encodings v stays zero-filled
	// and load skips the body through n.
	float[] v = new float[keyframeCount * (componentCount + 1)];
	p.m_v = v;
	int vi = 0;
	// only encoding 0 (raw float values) is read
	if (encoding == 0)
	{
		for (int i = 0; i < keyframeCount; i++)
		{
			// The keyframe time is stored as an int and widened to float.
			v[vi++] = readInt();
			for (int j = 0; j < componentCount; j++)
			{
				v[vi++] = readFloat();
			}
		}
	}
}

/**
 * Index buffers and appearances are interleaved in the data, one pair per submesh.
 */
private static void loadMesh(Mesh mesh)
{
	loadNode(mesh);
	VertexBuffer vertices = (VertexBuffer)readObj(); // mesh vertices
	int submeshCount = readInt(); // number of submeshes
	IndexBuffer[] submeshes = new IndexBuffer[submeshCount];
	Appearance[] appearances = new Appearance[submeshCount];
	for (int i = 0; i < submeshCount; i++)
	{
		submeshes[i] = (IndexBuffer)readObj();
		appearances[i] = (Appearance)readObj();
	}
	mesh.create(vertices, submeshes, appearances);
}

private static void loadNode(Node node)
{
	loadTransformable(node);
	node.setRenderingEnable(readBoolean());
	node.setPickingEnable(readBoolean());
	int alpha = readByte();
	// The alpha byte is scaled to 0..1, so 255 gives 1.0.
	node.setAlphaFactor(alpha/255f);
	node.setScope(readInt());
	boolean hasAlignment = readBoolean();
	if (hasAlignment)
	{
		// alignment is read but not applied
		readByte(); // zTarget
		readByte(); // yTarget
		readInt(); // zReference
		readInt(); // yReference
	}
}

/**
 * Reads the fields every object record starts with. Animation tracks are references to earlier
 * records; user parameter bytes are consumed to keep the cursor aligned and are not stored.
 */
private static void loadObject3D(Object3D object)
{
	object.setUserID(readInt()); // user ID
	int animationTracks = readInt(); // number of animation tracks
	int i;
	for (i = 0; i < animationTracks; i++)
	{
		object.addAnimationTrack((AnimationTrack)readObj()); // animation track
	}
	int userParameterCount = readInt();
	for (i = 0; i < userParameterCount; i++)
	{
		readInt(); // userParameterID
		int numBytes = readInt(); // numBytes
		byte[] parameterBytes = new byte[numBytes];
		readFully(parameterBytes);
	}
}

private static void loadTransformable(Transformable transformable)
{
	loadObject3D(transformable);
	if (readBoolean()) // has general transform
	{
		float tx = readFloat();
		float ty = readFloat();
		float tz = readFloat();
		// Identity values (zero translation, unit scale, zero angle) skip their setter.
		if (tx != 0f || ty != 0f || tz != 0f)
		{
			transformable.setTranslation(tx, ty, tz);
		}
		float sx = readFloat();
		float sy = readFloat();
		float sz = readFloat();
		if (sx != 1.0f || sy != 1.0f || sz != 1.0f)
		{
			transformable.setScale(sx, sy, sz);
		}
		float angle = readFloat();
		float ax = readFloat();
		float ay = readFloat();
		float az = readFloat();
		if (angle != 0f)
		{
			transformable.setOrientation(angle, ax, ay, az);
		}
	}
	if (readBoolean()) // has component transform
	{
		Transform t = new Transform();
		t.set(readMatrix());
		// The matrix goes straight into m_tr rather than through a setter.
		transformable.m_tr = t;
	}
}

/*=============================================================================
Stream:
=============================================================================*/

static byte[] m_ba;
static int m_bi;

private static boolean readBoolean() {
	// Only a byte of exactly 1 counts as true; 2 or 255 read as false.
	return readByte() == 1;
}

private static int readByte() {
	// Masking gives 0..255 instead of a signed byte.
	return m_ba[m_bi++] & 0xFF;
}

// Reads a colour stored as red, green, blue bytes and gives 0xRRGGBB
private static int readRGB() {
	// Relies on Java evaluating operands left to right, so bytes are taken as red, green, blue;
	// 0x12 0x34 0x56 gives 0x123456.
	return readByte() << 16 | readByte() << 8 | readByte();
}

// Reads a colour stored as red, green, blue, alpha bytes and gives 0xAARRGGBB
private static int readRGBA() {
	// The alpha byte, read last, moves to the top: 0x11 0x22 0x33 0xFF gives 0xFF112233.
	return readRGB() | readByte() << 24;
}

private static float readFloat() {
	return Float.intBitsToFloat(readInt());
}

private static void readFully(byte[] ba) {
	// Copies the next ba.length bytes of m_ba and advances the cursor; a copy past the buffer's
	// end throws.
	System.arraycopy(m_ba, m_bi, ba, 0, ba.length);
	m_bi += ba.length;
}

// Reads a little-endian int from the stream
private static int readInt(InputStream in) throws IOException {

	// Fill up the buffer
	int[] buffer = new int[4];

	buffer[0] = in.read();
	buffer[1] = in.read();
	buffer[2] = in.read();
	buffer[3] = in.read();

	// Least significant byte first: 0x0D 0x00 0x00 0x00 gives 13.
	return  (buffer[3] << 24) | (buffer[2] << 16) | (buffer[1] << 8) | buffer[0];
}

/**
 * Same little-endian layout as the stream version, but read from m_ba at m_bi.
 */
final static int readInt(){
	int b0 = m_ba[m_bi++] & 0xFF;
	int b1 = m_ba[m_bi++] & 0xFF;
	int b2 = m_ba[m_bi++] & 0xFF;
	int b3 = m_ba[m_bi++] & 0xFF;
	return (b3 << 24) | (b2 << 16) | (b1 << 8) | b0;
}

private static float[] readMatrix()
{
	float[] m = new float[16];
	for (int i = 0; i < 16; i++)
	{
		// Sixteen consecutive floats, kept in stored order.
		m[i] = readFloat();
	}
	return m;
}

private static Object3D readObj() {
	// A reference is a little-endian int index into m_objects.
	return getObject(readInt());
}

private static int readShort() {
	int i = m_bi;
	byte[] ba = m_ba;
	int b0 = ba[i++] & 0xFF;
	// The high byte is not masked, so it is sign-extended: 0xFF 0xFF gives -1, while 0x34 0x12
	// gives 0x1234.
	int b1 = ba[i++];
	m_bi = i;
	return (b1 << 8) | b0;
}
}
