/*
 * Supplies SPI-specific parts to the generic slave panel: the skin's SPI slave map, reading and
 * writing the SPI bus implementation, and a table model. That model adds word length in column 5
 * and bit ordering in column 6 to the base columns 0 to 4.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.HWImplementation;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.SPISlave;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.SPISlaveBitOrdering;

import java.util.Map;

import javax.swing.table.TableModel;

public class SPIPanel extends ImpngSlavePanel<SPISlave> {

    public SPIPanel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
        super(skin, skinEditor);
    } 

    @Override
    protected Map<String, SPISlave> getSlaves(ImpngDeviceSkin skin) {
        return skin.getSPISlaves();
    }

    @Override
    protected ImpngSlavePanel<SPISlave>.ImpngSlavesTableModel castTableModel(TableModel tableModel) {
        // The cast relies on createTableModel having produced an SPITableModel.
        return (SPITableModel) tableModel;
    }

    @Override
    protected ImpngSlavePanel<SPISlave>.ImpngSlavesTableModel createTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
        return new SPITableModel(skin, skinEditor);
    }

    @Override
    protected HWImplementation getHWImplementation(ImpngDeviceSkin skin) {
        return skin.getSPIBus();
    }

    @Override
    protected void setHWImplementation(ImpngDeviceSkin skin, HWImplementation hwImplementation) {
        skin.setSPIBus(hwImplementation);
    }

    public class SPITableModel extends ImpngSlavePanel<SPISlave>.ImpngSlavesTableModel {

        protected SPITableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
            super(skin, skinEditor);
        }

        @Override
        public int getColumnCount() {
            // Seven columns: the five from the base slave model plus word length and bit ordering.
            return 7;
        }

        @Override
        public String entityUIKey() {
            return "SPI.Slaves";
        }

        @Override
        public SPISlave newSlave(boolean newlyAdded) {
            // newlyAdded is ignored, so every new slave starts with SPISlave's defaults.
            return new SPISlave();
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            if (rowIndex >= getRowCount() || rowIndex < 0) {
                return null;
            }
            SPISlave spiSlave = (SPISlave) getEntities().get(rowIndex);
            switch (columnIndex) {
                case 5: return spiSlave.getWordLength();
                case 6: return new SortableEnum<SPISlaveBitOrdering>(spiSlave.getBitOrdering());
                default: return super.getValueAt(rowIndex, columnIndex);
            }
        }

        @Override
        public boolean cellAcceptsIntValue(int value, int row, int column) {
            if (column == 5) {
                // Word length must be 1 to 32 bits inclusive; for example, 0 and 33 are rejected.
                return value > 0 && value <= 32;
            }
            return super.cellAcceptsIntValue(value, row, column);
        }

        @Override
        public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
            if (rowIndex >= getRowCount() || rowIndex < 0) {
                return;
            }
            SPISlave spiSlave = (SPISlave) getEntities().get(rowIndex);
            switch (columnIndex) {
                case 5:
                    try {
                        // Non-numeric input is swallowed and the previous word length stays. No
                        // skin validation runs here, unlike a pulse counter number change.
                        spiSlave.setWordLength(Integer.parseInt((String) aValue));
                    } catch (NumberFormatException ex) {}
                    break;
                // The editor for this column supplies the bit-ordering enum constant directly, not
                // a string.
                case 6: spiSlave.setBitOrdering((SPISlaveBitOrdering) aValue); break;
                default: super.setValueAt(aValue, rowIndex, columnIndex);
            }
        }
    }
}
