/*
 * Builds a tree of on-screen widgets and lays out and draws it. Static factories create a widget
 * of a given kind, append it as the last child of the parent's owner, and mark the root dirty.
 * When the root is painted, validate runs three layout passes: pass 1 measures natural sizes and
 * fill needs from the leaves up, pass 2 hands the available width and height down through maxWidth
 * and maxHeight, and pass 3 sets positions from the top down. After that, each visible widget
 * draws itself and its children according to its kind. Kind-specific data such as bounds, scroll
 * offsets, colours and text-entry state live in the integer and object slots inherited from
 * Animation. A text field edits its child's text through processKey, and a scroll widget clamps
 * its offsets in scrollBy.
 */
package unnamed;

import AlbeVio.AlbeVio;

import javax.microedition.lcdui.Graphics;

/**
 * Each widget is a tree node (parent, firstChild, nextSibling) and also an Animation whose value
 * and object slots hold per-kind data; the number of slots is fixed by the factory that built it.
 */
public final class Widget extends Animation
{
	/**
	 * Selects the routine used in layout and paint: 0 box, 1 and 2 children sharing one area, 3
	 * vertical list, 4 horizontal row, 6 text, 7 image, 9 scroll view, 10 filled panel, 13 text
	 * field; other values do nothing.
	 */
	public int kind;
	/**
	 * Set to the owner of the widget passed at creation, which is not always that widget itself.
	 */
	public Widget parent;
	/**
	 * Widget under which new children are attached; it is the widget itself unless a factory
	 * points it at an inner child.
	 */
	public Widget owner;
	public Widget firstChild;
	public Widget nextSibling;
	/**
	 * Bit 0x10000 is the dirty mark read by validate on the root, bit 0x20000 makes paint draw the
	 * widget, and bits 0x30 hold the text alignment passed to the text drawing routine.
	 */
	public int flags;
	/**
	 * Outer top-left corner, margins included; content starts marginLeft and marginTop further in.
	 */
	public short posX;
	public short posY;
	/**
	 * Content size without margins; getTotalWidth and getTotalHeight add the margins back.
	 */
	public short width;
	public short height;
	/**
	 * Requested expansion, set through setExpand or setWeights; most layouts turn it into fillX
	 * and fillY in pass 1.
	 */
	public short weightX;
	public short weightY;
	/**
	 * Set in pass 1 when the widget wants extra space; list and row layouts also use it as a
	 * weight when sharing leftover pixels.
	 */
	public short fillX;
	public short fillY;
	/**
	 * Space offered by the parent in pass 2; it is reset to zero in pass 1 and only written for
	 * children that fill.
	 */
	public short maxWidth;
	public short maxHeight;
	/**
	 * Margins are added around width and height; parents add their own left and top margin when
	 * placing children.
	 */
	public short marginLeft;
	public short marginRight;
	public short marginTop;
	public short marginBottom;
	public int alignment;
	/**
	 * When true, the text is rewrapped to the offered width in pass 2 instead of keeping its
	 * measured single-line width.
	 */
	public boolean wrapText;
	public int font;
	public String text;
	/**
	 * Shared scratch array that Draw.measureText fills with width and height; it is read
	 * immediately after each call.
	 */
	public static int[] metrics = new int[2];
    /**
     * Compared with entries 14 to 17 of SplashScreen.lookupTable at the start of each method; on a
     * mismatch the method returns at once with null, 0, false or nothing.
     */
    public static int guardA = 27401, guardB = 5008, guardC = 5225, guardD = 53639;
		
	/**
	 * Kind 0 with four slots: values 0 and 1 hold the outer width and height, and 2 and 3 the
	 * screen position, which layoutSplit reads in passes 1 and 3; createBox(0, 0, 240, 320) covers
	 * a 240x320 area from the top-left.
	 */
	public static Widget createBox(int x, int y, int width, int height)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		Widget widget;
		widget = create(0, null, 4, 0, 10<<20);
		widget.setBounds(x, y, width, height);
		return widget;
	}
	
	/**
	 * Kind 0 child with two slots that hold only the outer size; setSize does not mark the tree
	 * dirty, but create already did because a parent is given.
	 */
	private static Widget createSized(Widget parent, int w, int h)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		Widget widget;
		widget = create(0, parent, 2, 0, 10<<20);
		widget.setSize(w, h);
		return widget;
	}
	
	/**
	 * Kind 2 widget with expansion on, so layoutStack gives it the full size its parent offers.
	 */
	public static Widget createGroup(Widget parent)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		Widget widget;
		widget = create(2, parent, 0, 0, 2<<20);
		widget.setExpand(true);
		return widget;
	}
	
	/**
	 * Kind 3 vertical list; its children are stacked top to bottom in layoutGrid.
	 */
	public static Widget createToggle(Widget parent, boolean expand)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		Widget widget;
		widget = create(3, parent, 1, 0, 4<<20);
		widget.applyToggle(expand);
		return widget;
	}
	
	/**
	 * Kind 1 widget whose expansion comes from bits 1 and 2 of flags, for horizontal and vertical.
	 */
	public static Widget createFlexible(Widget parent, int flags)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return null;
		Widget widget;
		widget = create(1, parent, 0, 0, 4<<20);
		widget.setFlexBits(flags);
		return widget;
	}
    
	/**
	 * Kind 4 horizontal row; its children are laid out left to right in layoutColumns.
	 */
	public static Widget createToggled(Widget parent, boolean expand)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		Widget widget;
		widget = create(4, parent, 1, 0, 4<<20);
		widget.applyVisible(expand);
		return widget;
	}
	
	/**
	 * Style bit 0x100 turns on wrapping and bits 0x30 give the alignment; for example style 0x110
	 * wraps with alignment bits 0x10. The text comes from Resources.strings and font 1 is used.
	 */
	public static Widget createStyled(Widget parent, int textIndex, int style)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		boolean wrapText = (style&0x100)!=0;
		int alignment = style&0x30;
		Widget widget;
		widget = create(6, parent, 4, 0, 0x100000|(wrapText?0:0x800000));
		// The alignment goes into flags, not into the alignment field, because paintText reads it
		// from flags.
		widget.flags|=alignment;
		widget.setTextIndex(textIndex);
		widget.wrapText = wrapText;
		widget.setFont(1);
		return widget;
	}
	
	/**
	 * Same construction as createStyled, but it takes a literal string instead of a string-table
	 * index.
	 */
	public static Widget createText(Widget parent, String text, int style)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		boolean wrapText = (style&0x100)!=0;
		int alignment = style&0x30;
		Widget widget;
		widget = create(6, parent, 4, 0, 0x100000|(wrapText?0:0x800000));
		widget.flags|=alignment;
		widget.setText(text);
		widget.wrapText = wrapText;
		widget.setFont(1);
		return widget;
	}

	/**
	 * Kind 7 with one object slot for the sprite; layoutImage sizes the widget from that sprite.
	 */
	public static Widget createImageBox(Widget parent, int imageId)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		Widget widget;
		widget = create(7, parent, 0, 1, 10<<20);
		widget.setImage(new Sprite(imageId));
		return widget;
	}

	/**
	 * Kind 9 scroll view with three values and four arrow sprites; a true argument sets the top
	 * bit of value 2, which turns on offset clamping in layoutScroll and scrollBy.
	 */
	public static Widget createFlagged(Widget parent, boolean isBuddy)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		Widget widget;
		widget = create(9, parent, 3, 4, 2<<20);
		widget.setValue(2, isBuddy?Integer.MIN_VALUE:0);
		return widget;
	}

	/**
	 * Kind 10 panel wrapping an inner kind 0 box of the given size; values 0 to 3 are read by
	 * paintRoundRect.
	 */
	public static final Widget createTiled(Widget parent, int sizeX, int sizeY, int fillColor)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		Widget widget, inner;
		widget = create(10, parent, 4, 0, 10<<20);
		inner = createSized(widget, sizeX, sizeY);
		inner.flags|=0x40000;
		// The panel's owner becomes the inner box, so children added to the panel later hang under
		// that box and share its space.
		widget.owner = inner.owner;
		widget.setValue(0, fillColor);
		return widget;
	}

	/**
	 * Kind 13 widget whose single child is a text label; processKey edits that label's text and
	 * paintCursor draws on top of it.
	 */
	public static final Widget createTextField(Widget parent, int font, String filler, int maxLength, int inputMode)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return null;
		Widget widget, text;
		widget = create(13, parent, 7, 0, 1<<20);
		widget.flags|=0x1000000;
		text = createText(widget, filler, 0);
		text.flags|=0x40000;
		text.setFont(font);
		// no key selected yet: a new character comes next, key index 0xffff, no letter position
		widget.setValue(0, 0x100000|0xffff0|0);
		// Values 2 to 6 are maximum length, input mode, cursor colour, blink period and blink
		// phase, as read by processKey and paintCursor.
		widget.setValue(2, maxLength);
		widget.setValue(3, inputMode);
		widget.setValue(4, 0xff00);
		widget.setValue(5, 0);
		widget.setValue(6, 0);
		// With the owner set to the label, widgets added to the field later become children of the
		// label.
		widget.owner = text;
		widget.flags&=0xfeffffff;
		return widget;
	}
	
	/**
	 * Draws this widget if it is visible, dispatching on kind; container kinds call paint on their
	 * children.
	 */
	public final void paint(Graphics g)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		// validate does work only on the root, so the whole tree is laid out once at the top
		// before any child draws.
		validate();
		if(AlbeVio.showBounds)
		{
			int col = g.getColor();
			
			g.setColor(0x5500);
			g.drawRect(this.posX, this.posY, this.getTotalWidth(), this.getTotalHeight());					
			
			g.setColor(col);
		}
		// Hidden widgets are skipped along with all their children, but they still take part in
		// layout.
		if((this.flags&0x20000)!=0)
		{
			switch(this.kind)
			{
				case 0:
					this.paintChild(g);
					break;
				case 1:
					this.paintList(g);
					break;
				case 2:
					this.paintWithBorder(g);
					break;
				case 3:
					this.paintAll(g);
					break;
				case 6:
					this.paintText(g);
					break;
				case 4:
					this.paintDebugOutline(g);
					break;
				case 7:
					this.paintImage(g);
					break;
				case 9:
					this.paintTiled(g);
					break;
				case 10:
					this.paintRoundRect(g);
					break;
				case 13:
					this.paintCursor(g);
					break;
			}
		}
	}
	
	// runs the three layout passes on the root while it is marked dirty, at most twice
	public final void validate()
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		if(this.parent==null)
		{
			// The dirty flag is cleared before the passes, so a pass that calls markDirty (as
			// layoutText does when wrapping changes a height) sets it again and causes one more
			// round; the limit of two rounds ends a layout that keeps changing.
			for(int i=0;(this.flags&0x10000)!=0&&i<2;i++)
			{
				this.flags&=~0x10000;
				this.layout(1);
				this.layout(2);
				this.layout(3);
			}
		}
	}
	
	/**
	 * Links the new widget into the tree and marks it visible; the factories add the remaining
	 * flags afterwards.
	 */
	private Widget(int kind, Widget parent, int valueCount, int objectCount)
	{
		super(valueCount, objectCount);
		
		this.kind = kind;
		this.parent = parent;
		this.owner = this;
		
		if(parent!=null)
		{
			// Attaching goes to the given parent's owner, so a panel or text field can redirect
			// children to an inner widget.
			this.parent = parent.owner;
			// New children are appended at the end of the sibling chain by walking it, which keeps
			// creation order equal to drawing and stacking order.
			if(this.parent.firstChild!=null)
			{
				Widget child = this.parent.firstChild;
				while(child.nextSibling!=null)
					child = child.nextSibling;
				child.nextSibling = this;
			}
			else
			{
				this.parent.firstChild = this;
			}
		}
		
		this.flags|=0x20000;
		// Alignment 3 means centred both ways; setAlignment adjusts it by the parent's kind, for
		// example to 17 (top, centred horizontally) inside a vertical list.
		this.setAlignment(3);
	}
	
	/**
	 * Central factory: builds the widget, ORs in the extra flag bits, and marks the root dirty
	 * when the widget joins an existing tree.
	 */
	private static Widget create(int kind, Widget parent, int valueCount, int objectCount, int extraFlags)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return null;
		Widget widget;
		widget = new Widget(kind, parent, valueCount, objectCount);
		widget.flags|=extraFlags;
		if(parent!=null)
			widget.markDirty();
		return widget;
	}

	/**
	 * Pass 1 clears the sizes, so each kind's routine measures from zero and maxWidth and
	 * maxHeight stay zero unless a parent writes them in pass 2.
	 */
	private void layout(int pass)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		if(pass==1)
		{
			this.width = 0;
			this.height = 0;
			this.fillX = 0;
			this.fillY = 0;
			this.maxWidth = 0;
			this.maxHeight = 0;
		}
		
		switch(this.kind)
		{
			case 0:
				this.layoutSplit(pass);
				break;
			case 2:
				this.layoutStack(pass);
				break;
			case 1:
				this.layoutFill(pass);
				break;
			case 3:
				this.layoutGrid(pass);
				break;
			case 4:
				this.layoutColumns(pass);
				break;
			case 6:
				this.layoutText(pass);
				break;
			case 7:
				this.layoutImage(pass);
				break;
			case 9:
				this.layoutScroll(pass);
				break;
			case 10:
				this.layoutSpacer(pass);
				break;
			case 13:
				this.layoutTextPass(pass);
				break;
		}
	}

	/**
	 * The sum is cut to 16 bits, matching the short fields it is built from.
	 */
	private int getTotalWidth()
	{
		if(guardB!=SplashScreen.lookupTable[15]) return 0;
		return (short)(this.width+this.marginLeft+this.marginRight);
	}

	public final int getTotalHeight()
	{
		if(guardA!=SplashScreen.lookupTable[14]) return 0;
		return (short)(this.height+this.marginTop+this.marginBottom);
	}

	/**
	 * Sets both weights to 1 or 0 and marks the tree dirty only when something changes.
	 */
	private void setExpand(boolean expand)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		int value = expand?1:0;
		if(this.weightX!=value||this.weightY!=value)
		{
			this.weightX = (short)value;
			this.weightY = (short)value;
			this.markDirty();
		}
	}

	/**
	 * Same change test as setExpand, but the two axes are set independently.
	 */
	private void setWeights(int weightX, int weightY)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		if(this.weightX!=weightX||this.weightY!=weightY)
		{
			this.weightX = (short)weightX;
			this.weightY = (short)weightY;
			this.markDirty();
		}
	}

	/**
	 * Every margin setter marks the root dirty, because margins change the total size used by the
	 * parent's layout.
	 */
	public final void setMargins(int left, int right, int top, int bottom)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		this.marginLeft = (short)left;
		this.marginRight = (short)right;
		this.marginTop = (short)top;
		this.marginBottom = (short)bottom;
		this.markDirty();
	}

	public final void setLeftMargin(int margin)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		this.marginLeft = (short)margin;
		this.markDirty();
	}
	
	public final void setRightMargin(int margin)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		this.marginRight = (short)margin;
		this.markDirty();
	}
	
	public final void setTopMargin(int margin)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		this.marginTop = (short)margin;
		this.markDirty();
	}
	
	public final void setBottomMargin(int margin)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		this.marginBottom = (short)margin;
		this.markDirty();
	}
	
	// alignment bits: 1 hcenter, 2 vcenter, 4 left, 8 right, 16 top, 32 bottom
	public final void setAlignment(int alignment)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		// A vertical list forces top alignment and keeps only the horizontal bits (1, 4, 8); a
		// horizontal row forces left alignment and keeps only the vertical bits (2, 16, 32), so 3
		// becomes 6 in a row.
		if(this.parent!=null)
		{
			switch(this.parent.kind)
			{
				case 3:
					alignment=16|(alignment&13);
					break;
				case 4:
					alignment=4|(alignment&50);
					break;
			}
		}
		this.alignment=alignment;
		this.markDirty();
	}

	/**
	 * Walks the sibling chain and returns null when the index is past the end; a negative index
	 * returns the first child.
	 */
	public final Widget getChildAt(int index)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		Widget child;
		child = this.firstChild;
		while(index>0&&child!=null)
		{
			index--;
			child = child.nextSibling;
		}
		return child;
	}

	/**
	 * Dirty state is kept only on the root, so any change anywhere triggers a full relayout at the
	 * next paint.
	 */
	private void markDirty()
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		this.getRoot().flags|=0x10000;
	}
	
	/**
	 * Follows parent links up to the widget with no parent.
	 */
	private Widget getRoot()
	{
		if(guardB!=SplashScreen.lookupTable[15]) return null;
		Widget widget = this;
		while(widget.parent!=null)
			widget = widget.parent;
		return widget;
	}
	
	/**
	 * Changes only the paint flag; the layout is not marked dirty and the space stays reserved.
	 */
	public final void setVisible(boolean visible)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		if(visible)
		{
			this.flags|=0x20000;
		}
		else
		{
			this.flags&=~0x20000;
		}
	}
	
	/**
	 * x is the start of the slot the parent gives; for example, parent width 100, child total 40,
	 * centred, x 10 and parent left margin 5 give posX 10 + 30 + 5 = 45.
	 */
	private final void placeHorizontal(int x)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		int left;
		if((this.alignment&4)!=0)
		{
			left = x;
		}
		else if((this.alignment&1)!=0)
		{
			left = x + (this.parent.width - this.getTotalWidth())/2;
		}
		else if((this.alignment&8)!=0)
		{
			left = x + this.parent.width - this.getTotalWidth();
		}
		else
		{
			// With no horizontal bit set, posX keeps its earlier value.
			return;
		}
		this.posX = (short)(left + this.parent.marginLeft);
	}
	
	/**
	 * Vertical counterpart of placeHorizontal, using bits 0x10, 2 and 0x20 and the parent's top
	 * margin.
	 */
	private final void placeVertical(int y)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		int top;
		if((this.alignment&0x10)!=0)
		{
			top = y;
		}
		else if((this.alignment&2)!=0)
		{
			top = y + (this.parent.height - this.getTotalHeight())/2;
		}
		else if((this.alignment&0x20)!=0)
		{
			top = y + this.parent.height - this.getTotalHeight();
		}
		else
		{
			return;
		}
		this.posY = (short)(top + this.parent.marginTop);
	}
	
	/**
	 * Writes size into values 0 and 1 and position into values 2 and 3, the slots layoutSplit
	 * reads.
	 */
	private final void setBounds(int x, int y, int width, int height)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		super.setValue(2, x);
		super.setValue(3, y);
		super.setValue(0, width);
		super.setValue(1, height);
		this.markDirty();
	}
	
	private final void setSize(int width, int height)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		super.setValue(0, width);
		super.setValue(1, height);
	}
	
	/**
	 * Box layout: the size comes from its own value slots rather than from its children; a root
	 * also takes its position from values 2 and 3.
	 */
	private final void layoutSplit(int pass)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				int w = super.getValue(0);
				int h = super.getValue(1);
				// The stored size is the outer size, so a width of 240 with margins of 10 and 10
				// leaves 220 for content and getTotalWidth returns 240 again.
				this.width = (short)(w - this.marginLeft-this.marginRight);
				this.height = (short)(h - this.marginTop-this.marginBottom);
				// Only the first child is measured here, while passes 2 and 3 visit every child.
				if((child = this.firstChild)!=null)
					child.layout(1);
				break;
			case 2:
				this.applyMaxSize();
				break;
			case 3:
				if(this.parent==null)
				{
					this.posX = (short)super.getValue(2);
					this.posY = (short)super.getValue(3);
				}
				this.applyPositions();
				break;
		}
	}
	
	/**
	 * Only the first child is drawn, matching the single child measured in layoutSplit.
	 */
	private final void paintChild(Graphics g)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		if(this.firstChild!=null)
			this.firstChild.paint(g);
	}

	/**
	 * Takes exactly the size its parent offers; if it does not fill, maxWidth and maxHeight are
	 * still zero from pass 1, so its size becomes zero.
	 */
	private final void layoutStack(int pass)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				this.fillX = this.weightX;
				this.fillY = this.weightY;
				if((child = this.firstChild)!=null)
				{
					child.layout(1);
				}
				break;
			case 2:
				this.width = this.maxWidth;
				this.height = this.maxHeight;
				this.applyMaxSize();
				break;
			case 3:
				this.applyPositions();
				break;
		}
	}

	/**
	 * Draws the first child, then an outline in white when AlbeVio.showOutlines is on.
	 */
	private final void paintWithBorder(Graphics g)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		Widget child;
		if((child = this.firstChild)!=null)
			child.paint(g);
		if(AlbeVio.showOutlines)
		{
			g.setColor(16777215);
			g.drawRect(this.posX, this.posY, this.getTotalWidth()-1, this.getTotalHeight()-1);
		}
	}

	/**
	 * Only forwards to setExpand.
	 */
	private final void applyToggle(boolean expand)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		this.setExpand(expand);
	}

	/**
	 * Vertical list: pass 1 adds up child heights and keeps the widest child, pass 2 shares extra
	 * height among filling children, and pass 3 stacks them from the top.
	 */
	private final void layoutGrid(int pass)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				// Value 0 collects the sum of the children's vertical fill weights, which pass 2
				// uses as the number of shares.
				super.setValue(0, 0);
				this.fillX = (short)((this.weightX>0)?1:0);
				child = this.firstChild;
				while(child!=null)
				{
					child.layout(1);
					if(child.fillY>0)
					{
						this.fillY=1;
						super.addValue(0, child.fillY);
					}
					// When the list fills horizontally, its width comes from the parent in pass 2,
					// so child widths are not collected.
					if(this.fillX==0)
						this.width = (short)Math.max(this.width, child.getTotalWidth());
					this.height+=child.getTotalHeight();
					child = child.nextSibling;
				}
				break;
			case 2:
				int spaces, extra, s, dy, d;
				if(this.fillX>0)
					this.width = (short)(this.maxWidth - this.marginLeft - this.marginRight);
				dy = 0;
				extra = 0;
				// With no filling child, the height keeps its measured value and no extra height
				// is handed out.
				if((spaces = super.getValue(0))>0)
				{
					extra = Math.max(0, this.maxHeight - this.height);
					dy = extra/spaces;
					extra%=spaces;
					this.height = (short)Math.max(this.height, this.maxHeight);
				}
				child = this.firstChild;
				s = 0;
				while(child!=null)
				{
					if(child.fillX>0)
						child.maxWidth = this.width;
					if(child.fillY>0)
					{
						// Each filling child gets its measured height plus its weight times the
						// even share dy.
						child.maxHeight = (short)(child.height + dy*child.fillY);
						
						// spreads the leftover pixels over the children
						d = s;
						// For example, 13 extra pixels over 5 shares gives dy 2 and a remainder of
						// 3; d runs 0, 2, 4, 3, 1, so children 0, 1 and 4 get one more pixel and
						// the extra goes to both ends.
						if(d<=spaces>>1)
							d <<= 1;
						else
							d = ((spaces-d)<<1)-1;
						
						if(d<extra)
							child.maxHeight++;
						s++;
					}
					child.layout(2);
					child = child.nextSibling;
				}
				break;
			case 3:
				child = this.firstChild;
				short y;
				// y moves down by each child's total height, so each child starts where the one
				// before it ended.
				y = this.posY;
				while(child!=null)
				{
					// Positions are set before the child's own pass 3, because that pass places
					// grandchildren relative to them.
					child.placeHorizontal(this.posX);
					child.placeVertical(y);
					y+=child.getTotalHeight();
					child.layout(3);
					child = child.nextSibling;
				}
				break;
		}
	}
	
	/**
	 * Draws every child in order, then a cyan outline when outlines are on.
	 */
	private final void paintAll(Graphics graphics)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		Widget child;
		child = this.firstChild;
		while(child!=null)
		{
			child.paint(graphics);
			child = child.nextSibling;
		}
		if(AlbeVio.showOutlines)
		{
			graphics.setColor(65535);
			graphics.drawRect(this.posX, this.posY, this.getTotalWidth()-1, this.getTotalHeight()-1);
		}
	}

	/**
	 * Bit 1 sets horizontal expansion and bit 2 vertical; for example 3 expands both ways and 2
	 * only vertically.
	 */
	private final void setFlexBits(int bits)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		this.setWeights((bits&1)!=0?1:0, (bits&2)!=0?1:0);
	}

	/**
	 * All children share the same area: pass 1 keeps the largest child size on axes without
	 * weight, pass 2 takes the offered size on weighted axes, and pass 3 aligns each child inside.
	 */
	private final void layoutFill(int pass)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				this.fillX = (short)((this.weightX>0)?1:0);
				this.fillY = (short)((this.weightY>0)?1:0);
				child = this.firstChild;
				while(child!=null)
				{
					child.layout(1);
					if(this.weightX==0)
						this.width = (short)Math.max(this.width, child.getTotalWidth());
					if(this.weightY==0)
						this.height = (short)Math.max(this.height, child.getTotalHeight());
					child = child.nextSibling;
				}
				break;
			case 2:
				if(this.weightX>0)
					this.width = this.maxWidth;
				if(this.weightY>0)
					this.height = this.maxHeight;
				this.applyMaxSize();
				break;
			case 3:
				this.applyPositions();
				break;
		}
	}

	/**
	 * Draws every child in order without an outline.
	 */
	private final void paintList(Graphics g)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		Widget child;
		child = this.firstChild;
		while(child!=null)
		{
			child.paint(g);
			child = child.nextSibling;
		}
	}

	/**
	 * Only forwards to setExpand.
	 */
	private final void applyVisible(boolean expand)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		this.setExpand(expand);
	}

	/**
	 * Horizontal row, the same as layoutGrid with the axes swapped: widths add up, heights take
	 * the maximum, and extra width goes to children with horizontal fill.
	 */
	private final void layoutColumns(int pass)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		Widget child;
		int spaces, extra, s, dx, d;
		switch(pass)
		{
			case 1:
				super.setValue(0, 0);
				this.fillY = (short)((this.weightY>0)?1:0);
				child = this.firstChild;
				while(child!=null)
				{
					child.layout(1);
					if(child.fillX>0)
					{
						this.fillX=1;
						super.addValue(0, child.fillX);
					}
					this.width+=child.getTotalWidth();
					if(this.fillY==0)
						this.height = (short)Math.max(this.height, child.getTotalHeight());
					child = child.nextSibling;
				}
				break;
			case 2:
				// The offered height has this row's own margins subtracted.
				if(this.fillY>0)
					this.height = (short)(this.maxHeight - this.marginTop - this.marginBottom);
				dx = 0;
				extra = 0;
				if((spaces = super.getValue(0))>0)
				{
					extra = Math.max(0, this.maxWidth - this.width);
					dx = extra/spaces;
					extra%=spaces;
					this.width = (short)Math.max(this.width, this.maxWidth);
				}
				child = this.firstChild;
				s = 0;
				while(child!=null)
				{
					if(child.fillX>0)
					{
						// Each filling child gets its measured width plus its weight times the
						// even share dx.
						child.maxWidth = (short)(child.width + dx*child.fillX);
						
						// spreads the leftover pixels over the children
						d = s;
						// For example, 4 shares with a remainder of 2 give d values 0, 2, 4, 1, so
						// the first and last filling children each get one extra pixel.
						if(d<=spaces>>1)
							d <<= 1;
						else
							d = ((spaces-d)<<1)-1;
						
						if(d<extra)
							child.maxWidth++;
						s++;
					}
					if(child.fillY>0)
						child.maxHeight = this.height;
					child.layout(2);
					child = child.nextSibling;
				}
				break;
			case 3:
				child = this.firstChild;
				short x;
				// x moves right by each child's total width; alignment is forced to left by
				// setAlignment in this parent.
				x = this.posX;
				while(child!=null)
				{
					child.placeHorizontal(x);
					child.placeVertical(this.posY);
					x+=child.getTotalWidth();
					child.layout(3);
					child = child.nextSibling;
				}
				break;
		}
	}
	
	/**
	 * Draws every child in order, then a red outline when outlines are on.
	 */
	private final void paintDebugOutline(Graphics graphics)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		Widget child;
		child = this.firstChild;
		while(child!=null)
		{
			child.paint(graphics);
			child = child.nextSibling;
		}
		if(AlbeVio.showOutlines)
		{
			graphics.setColor(0xff0000);
			graphics.drawRect(this.posX, this.posY, this.getTotalWidth()-1, this.getTotalHeight()-1);
		}
	}

	/**
	 * Reads object slot 0; only an image widget sets it, through setImage.
	 */
	public final Sprite getImage()
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		return (Sprite)super.getObject(0);
	}

	private final void setImage(Sprite image)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		super.setObject(0, image);
	}

	/**
	 * The size always comes from the sprite and is never stretched; pass 2 does nothing.
	 */
	private final void layoutImage(int pass)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		switch(pass)
		{
			case 1:
				Sprite image = this.getImage();
				this.width = (short)image.getWidth();
				this.height = (short)image.getHeight();
				break;
			case 2:
				break;
			case 3:
				// The sprite is moved to the content corner inside the margins, which paintImage
				// then draws at.
				this.getImage().setPosition(this.posX + this.marginLeft, this.posY + this.marginTop);
				break;
		}
	}

	/**
	 * Draws the sprite within the current Draw.clipRect, then a green outline when outlines are
	 * on.
	 */
	private final void paintImage(Graphics g)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		this.getImage().paint(g, Draw.clipRect);
		if(AlbeVio.showOutlines)
		{
			g.setColor(65280);
			g.drawRect(this.posX, this.posY, this.getTotalWidth()-1, this.getTotalHeight()-1);
		}
	}

	// value 2 packs the clamp flag (top bit), the horizontal start (bits 16..30) and the vertical start (bits 0..15)
	private void layoutScroll(int pass)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				// The scroll view always fills, so it takes the whole size its parent offers,
				// minus its margins in pass 2.
				this.fillX = 1;
				this.fillY = 1;
				child = this.firstChild;
				if(child!=null)
					child.layout(1);
				break;
			case 2:
				this.width = (short)(this.maxWidth - this.marginLeft - this.marginRight);
				this.height = (short)(this.maxHeight - this.marginTop - this.marginBottom);
				this.applyMaxSize();
				break;
			case 3:
				this.applyPositions();
				// The starting offset is worked out only when value 2 is non-zero, which
				// createFlagged gives it when clamping is on.
				if(super.getValue(2)!=0)
				{
					Widget buddy;
					// The content measured is the first child of the owner, which is this widget
					// unless its owner was changed.
					buddy = this.owner.firstChild;
					Sprite barUp, barDown, barLeft, barRight;
					barUp = (Sprite)super.getObject(0);
					barDown = (Sprite)super.getObject(1);
					barLeft = (Sprite)super.getObject(2);
					barRight = (Sprite)super.getObject(3);
					int size, vertical, horizontal, startPos;
					size = buddy.getTotalHeight();
					// Bits 2 and 0x20 mean centred or bottom; for example, content 300 high in a
					// view 100 high, centred, gives a start of 150 - 50 = 100.
					if(((vertical = buddy.alignment&0x32)&0x22)!=0)
					{
						if(vertical==2)
						{
							startPos = size/2 - this.height/2;
						}
						else
						{
							startPos = size - this.height;
							// A bottom start already shows the end of the content, so the down
							// arrow is hidden.
							if(barDown!=null)
								barDown.setVisible(false);
						}
						if(startPos>=0)
						{
							// Only a non-negative start is stored, in the low 16 bits; content
							// smaller than the view keeps the old value.
							super.setValue(2, ~0xffff&super.getValue(2) | startPos);
						}
					}
					else if(barUp!=null)
					{
						// Top-aligned content starts at its beginning, so the up arrow is hidden.
						barUp.setVisible(false);
					}
					size = buddy.getTotalWidth();
					if(((horizontal = buddy.alignment&0xd)&9)!=0)
					{
						if(horizontal==1)
						{
							startPos = size/2 - this.width/2;
						}
						else
						{
							startPos = size - this.width;
							if(barRight!=null)
								barRight.setVisible(false);
						}
						if(startPos>=0)
						{
							// The horizontal start goes into bits 16 to 30; the mask keeps the
							// clamp bit and the vertical start.
							super.setValue(2, 0x8000ffff&super.getValue(2) | startPos<<16);
						}
						// Returning here skips hiding the left arrow, which applies only to
						// left-aligned content.
						return;
					}
					if(barLeft!=null)
						barLeft.setVisible(false);
				}
				break;
		}
	}

	/**
	 * Moves the view by subtracting x and y from offsets 0 and 1; with clamping on, it keeps each
	 * offset between -start and -start + content - page, updates the arrows, and returns true when
	 * an end was reached.
	 */
	public final boolean scrollBy(int x, int y)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return false;
		Widget buddy;
		boolean end = false;
		super.addValue(0, -x);
		super.addValue(1, -y);
		if((super.getValue(2)&0x80000000)!=0)
		{
			buddy = this.owner.firstChild;
			Sprite buttonUp, buttonDown, buttonLeft, buttonRight;
			if(y!=0)
			{
				buttonUp = (Sprite)super.getObject(0);
				buttonDown = (Sprite)super.getObject(1);
				int start, size, pageSize;
				// The stored start is positive, so its negation is the offset at the beginning of
				// the content.
				start = -(super.getValue(2)&0xffff);
				size = buddy.getTotalHeight();
				pageSize = this.height;
				int value;
				value = super.getValue(1);
				// With a stored start of 100, content 300 and page 100, the offset stays in -100
				// to 100; scrolling y by 80 from -30 gives -110, which is clamped to -100, hides
				// the up arrow and returns true.
				if(y>0&&value<=start)
				{
					super.setValue(1, start);
					if(buttonUp!=null)
						buttonUp.setVisible(false);
					end = true;
				}
				else if(y<0&&value>=start+size-pageSize)
				{
					// Content no taller than the page cannot scroll, so the offset goes back to
					// the start.
					if(size>pageSize)
					{
						super.setValue(1, start+size-pageSize);
						if(buttonDown!=null)
							buttonDown.setVisible(false);
					}
					else
					{
						super.setValue(1, start);
					}
					end = true;
				}
				else if(buttonUp!=null&&buttonDown!=null)
				{
					// Both arrows are updated only in the middle range, and only when both sprites
					// exist.
					buttonUp.setVisible(value>start);
					buttonDown.setVisible(value<start+size-pageSize);
				}
			}
			if(x!=0)
			{
				buttonLeft = (Sprite)super.getObject(2);
				buttonRight = (Sprite)super.getObject(3);
				int start, size, pageSize;
				// Extracts bits 16 to 30, which layoutScroll filled with the horizontal start.
				start = -((super.getValue(2)&~0x8000ffff)>>16);
				size = buddy.getTotalWidth();
				pageSize = this.width;
				int value;
				value = super.getValue(0);
				if(x>0&&value<=start)
				{
					super.setValue(0, start);
					if(buttonLeft!=null)
						buttonLeft.setVisible(false);
					end = true;
				}
				else if(x<0&&value>=start+size-pageSize)
				{
					if(size>pageSize)
					{
						super.setValue(0, start+size-pageSize);
						if(buttonRight!=null)
							buttonRight.setVisible(false);
					}
					else
					{
						super.setValue(0, start);
					}
					end = true;
				}
				else if(buttonLeft!=null&&buttonRight!=null)
				{
					buttonLeft.setVisible(value>start);
					buttonRight.setVisible(value<start+size-pageSize);
				}
			}
		}
		return end;
	}

	/**
	 * Fills the up and down arrow slots that layoutScroll and scrollBy hide and show; the left and
	 * right slots are not set here.
	 */
	public final void setImages(Sprite arrowUp, Sprite arrowDown)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		super.setObject(0, arrowUp);
		super.setObject(1, arrowDown);
	}
	
	/**
	 * Panel layout: the size is the first child's total, which for a panel is the outer size
	 * stored in the inner box.
	 */
	private void layoutSpacer(int pass)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		Widget child;
		switch(pass)
		{
			case 1:
				child = this.firstChild;
				if(child!=null)
				{
					child.layout(1);
					this.width = (short)(child.getTotalWidth());
					this.height = (short)(child.getTotalHeight());
				}
				break;
			case 2:
				this.applyMaxSize();
				break;
			case 3:
				this.applyPositions();
				break;
		}
	}

	/**
	 * Draws the first child through a clip limited to this widget's content area and shifted by
	 * offsets 0 and 1, then undoes the shift and passes the saved clip back.
	 */
	private final void paintTiled(Graphics g)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		int oldX, oldY, oldWidth, oldHeight;
		int offsetX, offsetY;
		// The four entries of the shared Draw.clipRect are copied before the Draw calls that take
		// this array, so the old rectangle can be passed back afterwards.
		int[] clip = Draw.clipRect;
		oldX = clip[0];
		oldY = clip[1];
		oldWidth = clip[2];
		oldHeight = clip[3];
		offsetX = super.getValue(0);
		offsetY = super.getValue(1);
		// The content area lies inside the margins, so it is total size minus margins, which
		// equals width and height.
		Draw.intersectClip(g, clip, this.posX + this.marginLeft, this.posY + this.marginTop, this.getTotalWidth() - this.marginLeft - this.marginRight, this.getTotalHeight() - this.marginTop - this.marginBottom);
		Draw.translateClip(g, clip, -offsetX, -offsetY);
		if(this.firstChild!=null)
			this.firstChild.paint(g);
		Draw.translateClip(g, clip, offsetX, offsetY);
		Draw.intersectClip(g, clip, oldX, oldY, oldWidth, oldHeight);
	}

	/**
	 * -1 leaves an axis unchanged; for a kind 0 first child, values 0 and 1 are the outer size
	 * that layoutSplit reads, so this changes its size on the next layout. A first child is
	 * required.
	 */
	public final void setOffset(int x, int y)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		if(x!=-1)
			this.firstChild.setValue(0, x);
		if(y!=-1)
			this.firstChild.setValue(1, y);
		this.firstChild.markDirty();
	}

	// values: 0 fill color, 1 corner arc, 2 border width, 3 border color
	private final void paintRoundRect(Graphics graphics)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		int oldColor, arc, borderWidth;
		oldColor = graphics.getColor();
		arc = super.getValue(1);
		// The border is a full-size fill in the border colour with the fill colour drawn over it,
		// inset on every side; a 100x40 child with border 2 gets a 96x36 inner fill starting 2
		// pixels in.
		if((borderWidth = super.getValue(2))>0)
		{
			graphics.setColor(super.getValue(3));
			if(arc>0)
			{
				// The panel is sized from its first child, not from its own width and height.
				graphics.fillRoundRect(this.posX + this.marginLeft, this.posY + this.marginTop, this.firstChild.width, this.firstChild.height, arc, arc);
			}
			else
			{
				graphics.fillRect(this.posX + this.marginLeft, this.posY + this.marginTop, this.firstChild.width, this.firstChild.height);
			}
		}
		graphics.setColor(super.getValue(0));
		if(arc>0)
		{
			graphics.fillRoundRect(this.posX + this.marginLeft + borderWidth, this.posY + this.marginTop + borderWidth, this.firstChild.width - (borderWidth<<1), this.firstChild.height - (borderWidth<<1), arc, arc);
		}
		else
		{
			graphics.fillRect(this.posX + this.marginLeft + borderWidth, this.posY + this.marginTop + borderWidth, this.firstChild.width - (borderWidth<<1), this.firstChild.height - (borderWidth<<1));
		}
		graphics.setColor(oldColor);
		// The child is drawn last, so its content appears on top of the fill.
		this.firstChild.paint(graphics);
	}

	/**
	 * Value 4 is the cursor colour and value 5 the blink period used by processKey and
	 * paintCursor.
	 */
	public final void setPadding(int cursorColor, int blinkPeriod)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		super.setValue(4, cursorColor);
		super.setValue(5, blinkPeriod);
	}

	/**
	 * Returns the line at a zero-based index of newline-separated text; every line, including the
	 * last, must end with a newline, because the end is found with indexOf.
	 */
	private static String getLine(String text, int lineIndex)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return null;
		String result;
		int lastNewline = 0;
		for(;lineIndex-->0;)
		{
			// Each step moves just past the next newline; for the key table, index 2 gives "abc2"
			// or "ABC2".
			lastNewline = text.indexOf('\n', lastNewline)+1;
		}
		int index = text.indexOf('\n', lastNewline);
		result = text.substring(lastNewline, index);
		return result;
	}

	// multi-tap text entry; value 0 packs the new-character flag, the key index and the letter position on that key
	public final void processKey(int key)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		int state, cursor, cursorOffset, lastKeyTimer, blinkPeriod, phase;
		boolean upperCase, append, newKey;
		// Value 1 is the time since the last key, value 2 the maximum length, and value 3 the
		// mode, where bit 1 is upper case and bit 2 blocks the case key.
		state = super.getValue(0);
		lastKeyTimer = super.getValue(1);
		upperCase = (super.getValue(3)&1)!=0;
		// Bits 4 to 19 hold the key index and bits 0 to 3 the 1-based letter position on that key;
		// position 0 means no letter is being chosen, so the next one is appended.
		cursor = (state&0xffff0)>>4;
		cursorOffset = state&15;
		append = cursorOffset==0;
		newKey = append;
		
		lastKeyTimer+=AlbeVio.frameDelta;
		if((blinkPeriod = super.getValue(5))>0)
		{
			super.addValue(6, AlbeVio.frameDelta);
			if((phase = super.getValue(6))>=blinkPeriod)
				super.setValue(6, phase-blinkPeriod);
		}
		
		String text;
		int maxLength;
		char letter = '\uffff';
		text = this.firstChild.text;
		maxLength = super.getValue(2);
		// Delete key: it ends any letter choice and removes the last character; with empty text it
		// does nothing.
		if(key==16384)
		{
			if(text.length()>0)
			{
				letter = '\0';
				cursorOffset = 0;
				append = false;
				newKey = true;
			}
		}
		else if(key==32768&&(super.getValue(3)&2)==0)
		{
			cursorOffset = 0;
			if(text.length()<maxLength)
				newKey = true;
			int mode = super.getValue(3);
			if(!upperCase)
				super.setValue(3, mode|1);
			else
				super.setValue(3, mode&~1);
		}
		else if(16<=key&&key<=8192)
		{
			if(text.length()!=maxLength||!newKey)
			{
				String input;
				String result;
				int index, position;
				if(upperCase)
				{
					result = "0 \n";
					result+= "1\n";
					result+= "ABC2\n";
					result+= "DEF3\n";
					result+= "GHI4\n";
					result+= "JKL5\n";
					result+= "MNO6\n";
					result+= "PQRS7\n";
					result+= "TUV8\n";
					result+= "WXYZ9\n";
				}
				else
				{
					result = "0 \n";
					result+= "1\n";
					result+= "abc2\n";
					result+= "def3\n";
					result+= "ghi4\n";
					result+= "jkl5\n";
					result+= "mno6\n";
					result+= "pqrs7\n";
					result+= "tuv8\n";
					result+= "wxyz9\n";
				}
				// Maps the key to a row of the table built just above.
				index = Draw.sizeToIndex(key);
				newKey = false;
				// Pressing the same key again cycles through its row; for "abc2" the position runs
				// 1, 2, 3, 4, 1, giving a, b, c, 2, a.
				if(cursor==index)
				{
					cursorOffset = cursorOffset%getLine(result, cursor).length()+1;
				}
				else if(text.length()<maxLength)
				{
					append = true;
					cursor = index;
					cursorOffset = 1;
				}
				// When no key has been chosen yet, the letter is read from the end of the current
				// text instead of the table.
				if(cursor!=0xffff)
				{
					input = getLine(result, cursor);
					position = cursorOffset;
				}
				else
				{
					input = text;
					position = text.length();
				}
				letter = input.charAt(position-1);
			}
		}
		else if(cursorOffset!=0&&lastKeyTimer>2000)
		{
			cursorOffset = 0;
			newKey = true;
		}
		if(letter!='\uffff')
		{
			// Appending must fit within the maximum length; replacing or deleting always passes.
			if(text.length()+(newKey?1:0)<=maxLength||letter=='\0')
			{
				String newFiller;
				// Delete drops the last character, append adds the letter, and otherwise the last
				// character is replaced by the next letter in the cycle.
				if(letter=='\0')
					newFiller = text.substring(0, text.length()-1);
				else if(append)
					newFiller = new StringBuffer().append(text).append(letter).toString();
				else
					newFiller = new StringBuffer().append(text.substring(0, text.length()-1)).append(letter).toString();
				this.firstChild.text = newFiller;
				this.markDirty();
			}
			// Any key that produced a letter restarts the timeout, even when the text did not
			// change.
			lastKeyTimer = 0;
		}
		// The state is packed back into the same layout it was read from.
		super.setValue(0, (newKey?0x100000:0)|cursor<<4|cursorOffset);
		super.setValue(1, lastKeyTimer);
	}

	/**
	 * The alignment comes from flags bits 0x30; the text is laid out across the full total width
	 * from the corner inside the margins.
	 */
	private final void paintText(Graphics g)
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		Widget widget;
		int oldFont, alignment;
		alignment = this.flags&0x30;
		widget = this;
		// Draw keeps one global current font, so it is saved and put back around drawing.
		oldFont = Draw.currentFontIndex;
		Draw.selectFont(widget.font);
		Draw.drawStringAligned(g, widget.text, widget.posX+widget.marginLeft, widget.posY+widget.marginTop, 0, alignment, widget.getTotalWidth());
		Draw.selectFont(oldFont);
		if(AlbeVio.showOutlines)
		{
			g.setColor(0xff0000);
			g.drawRect(this.posX, this.posY, this.getTotalWidth()-1, this.getTotalHeight()-1);
		}
	}

	/**
	 * A text field lays out like a single-child wrapper.
	 */
	private final void layoutTextPass(int pass)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		this.layoutWrapper(pass);
	}

	/**
	 * Replaces the text with an entry of Resources.strings and schedules a relayout.
	 */
	public final void setTextIndex(int textIndex)
	{
		if(guardA!=SplashScreen.lookupTable[14]) return;
		this.text = Resources.strings[textIndex];
		this.markDirty();
	}
	
	private void setText(String text)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		this.text = text;
		this.markDirty();
	}

	/**
	 * The font changes the measured size, so the tree is marked dirty.
	 */
	public final void setFont(int font)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		this.font = font;
		this.markDirty();
	}

	/**
	 * Returns the first child's text, which for a text field is the label that processKey edits.
	 */
	public final String getText()
	{
		if(guardD!=SplashScreen.lookupTable[17]) return null;
		return this.firstChild.text;
	}
	
	/**
	 * Pass 1 measures the text; a wrapping text leaves its width at zero and asks to fill, so the
	 * parent sets the width in pass 2, where the text is broken into lines.
	 */
	private final void layoutText(int pass)
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		String wrappedText;
		int height;
		int oldFont;
		switch(pass)
		{
			case 1:
				oldFont = Draw.currentFontIndex;
				Draw.selectFont(this.font);
				Draw.measureText(this.text, metrics);
				if(wrapText)
				{
					this.fillX = (short)(1);
					height = metrics[1];
				}
				else
				{
					this.width = (short)metrics[0];
					// Non-wrapping text is one line high, so the font's line height is used
					// instead of the measured height.
					height = Draw.getLineHeight();
				}
				this.height = (short)height;
				Draw.selectFont(oldFont);
				break;
			case 2:
				if(this.wrapText)
				{
					this.width = this.maxWidth;
					oldFont = Draw.currentFontIndex;
					Draw.selectFont(this.font);
					wrappedText = Draw.wrapText(this.text, this.width);
					// The stored text is replaced by its wrapped form, so later measuring and
					// drawing use the lines with breaks inserted.
					this.text = wrappedText;
					Draw.measureText(this.text, metrics);
					Draw.selectFont(oldFont);
					// Height is not updated here; marking dirty makes validate run another round
					// whose pass 1 measures the wrapped text.
					if(this.height!=metrics[1])
					{
						this.markDirty();
					}
				}
				break;
		}
	}
	
	/**
	 * Draws the label, then a cursor line in the colour from value 4 while the blink phase is in
	 * the second half of the period.
	 */
	private final void paintCursor(Graphics g)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		int oldColor, length, newPosition, right, bottom, x, y, size, frame;
		oldColor = g.getColor();
		this.firstChild.paintText(g);
		String text;
		text = this.firstChild.text;
		length = text.length();
		// The new-character flag chooses between a vertical bar after the text and an underline
		// under its last character.
		newPosition = (super.getValue(0)&0x100000)!=0?1:0;
		right = this.firstChild.posX + this.firstChild.getTotalWidth();
		bottom = this.firstChild.posY + this.firstChild.getTotalHeight();
		// a bar after the text for a new character, else a line under the letter being chosen
		if(newPosition!=0)
		{
			x = right;
			y = bottom - Draw.heightOf(this.firstChild.font);
		}
		else
		{
			x = right - Draw.stringWidth(text.substring(length-1), false);
			y = bottom;
		}
		size = super.getValue(5);
		// With a period of 600, the cursor shows for phases 300 to 599; with a period of 0, the
		// phase stays 0 and the cursor is always shown.
		if((frame = super.getValue(6))>=size>>1)
		{
			g.setColor(super.getValue(4));
			g.drawLine(x, y, right, bottom);
		}
		g.setColor(oldColor);
	}

	/**
	 * Wraps one child: pass 1 takes its size and fill, pass 2 passes on all the offered extra
	 * space, and pass 3 aligns it inside.
	 */
	private final void layoutWrapper(int pass)
	{
		if(guardB!=SplashScreen.lookupTable[15]) return;
		switch(pass)
		{
			case 1:
				if(this.firstChild!=null)
				{
					this.firstChild.layout(1);
					this.fillX = (short)(this.firstChild.fillX);
					// Width and height start at zero from the reset, so these sums equal the
					// child's total size.
					this.width += (short)(this.firstChild.getTotalWidth());
					this.fillY = (short)(this.firstChild.fillY);
					this.height += this.firstChild.getTotalHeight();
				}
				break;
			case 2:
				int flexX, flexY;
				flexX = flexY = 0;
				if(this.fillX>0)
				{
					// For example, a wrapper 40 wide offered 100 gets flex 60, and a filling child
					// 40 wide is offered 40 + 60 = 100.
					flexX = Math.max(0, this.maxWidth - this.width);
					this.width = (short)Math.max(this.width, this.maxWidth);
				}
				if(this.fillY>0)
				{
					flexY = Math.max(0, this.maxHeight - this.height);
					this.height = (short)Math.max(this.height, this.maxHeight);
				}
				if(this.firstChild!=null)
				{
					if(this.firstChild.fillX>0)
						this.firstChild.maxWidth = (short)(this.firstChild.width + this.firstChild.fillX * flexX);
					if(this.firstChild.fillY>0)
						this.firstChild.maxHeight = (short)(this.firstChild.height + this.firstChild.fillY * flexY);
					this.firstChild.layout(2);
				}
				break;
			case 3:
				if(this.firstChild!=null)
				{
					this.firstChild.placeHorizontal(this.posX);
					this.firstChild.placeVertical(this.posY);
					this.firstChild.layout(3);
				}
				break;
		}
	}

	// hands this widget's size to the children that fill it, then runs their second pass
	private final void applyMaxSize()
	{
		if(guardD!=SplashScreen.lookupTable[17]) return;
		Widget child;
		child = this.firstChild;
		while(child!=null)
		{
			// Children without fill keep maxWidth and maxHeight at zero from their pass 1 reset.
			if(child.fillX>0)
				child.maxWidth = this.width;
			if(child.fillY>0)
				child.maxHeight = this.height;
			child.layout(2);
			child = child.nextSibling;
		}
	}

	/**
	 * Places each child against this widget's position according to its alignment, then runs the
	 * child's pass 3 so its own children use the new position.
	 */
	private final void applyPositions()
	{
		if(guardC!=SplashScreen.lookupTable[16]) return;
		Widget child;
		child = this.firstChild;
		while(child!=null)
		{
			child.placeHorizontal(this.posX);
			child.placeVertical(this.posY);
			child.layout(3);
			child = child.nextSibling;
		}
	}
}
