/*
 * Plugs the I2C bus into the shared slave-panel machinery. It supplies the skin's I2C slave map
 * and the getter and setter for the I2C bus implementation. Its table model extends the base one
 * with six columns: column 4 holds the address size and column 5 the address. Editing the address
 * size triggers an address adjustment on the same row.
 */
package com.oracle.jme.skincreator.ui.swing;

import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.HWImplementation;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.I2CSlave;
import com.oracle.jme.skincreator.core.model.ImpngDeviceSkin.I2CSlaveAddressSize;

import java.util.Map;

import javax.swing.table.TableModel;

@SuppressWarnings("EqualsAndHashcode")
public class I2CPanel extends ImpngSlavePanel<I2CSlave> {

    public I2CPanel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
        super(skin, skinEditor);
    }

    @Override
    protected Map<String, I2CSlave> getSlaves(ImpngDeviceSkin skin) {
        return skin.getI2CSlaves();
    }

    @Override
    protected ImpngSlavesTableModel castTableModel(TableModel model) {
        // The cast throws ClassCastException unless the model was built by createTableModel below,
        // which always makes an I2CTableModel.
        return (I2CTableModel)model;
    }

    @Override
    protected ImpngSlavesTableModel createTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
        return new I2CTableModel(skin, skinEditor);
    }

    @Override
    protected HWImplementation getHWImplementation(ImpngDeviceSkin skin) {
        return skin.getI2CBus();
    }

    @Override
    protected void setHWImplementation(ImpngDeviceSkin skin, HWImplementation hwImplementation) {
        skin.setI2CBus(hwImplementation);
    }

    /**
     * Table model for I2c Slaves table
     */
    @SuppressWarnings("EqualsAndHashcode")
    public class I2CTableModel extends ImpngSlavesTableModel {

        protected I2CTableModel(ImpngDeviceSkin skin, ImpngSkinEditor skinEditor) {
            super(skin, skinEditor);
        }

        @Override
        public int getColumnCount() {
            // Six columns: the superclass handles every index except 4, which is the address size,
            // and 5, the address column given by getAddressColumnIndex.
            return 6;
        }

        @Override
        public String entityUIKey() {
            return "I2C.Slaves";
        }

        @Override
        public I2CSlave newSlave(boolean edit) {
            // The edit flag is ignored, so every new row starts as a default I2CSlave.
            return new I2CSlave();
        }

        @Override
        protected int getAddressColumnIndex() {
            return 5;
        }

        @Override
        public Object getValueAt(int row, int column) {
            // An out-of-range row yields null instead of throwing.
            if (row>=getRowCount() || row<0) {
                return null;
            }
            I2CSlave slave = getEntities().get(row);
            switch(column) {
                case 4:
                    return new ImpngPanel.SortableEnum<I2CSlaveAddressSize>(slave.getAddressSize(), false);
                default:
                    return super.getValueAt(row, column);
            }
        }

        @Override
        public void setValueAt(Object value, int row, int column) {
            // Writes to out-of-range rows are silently dropped.
            if (row>=getRowCount() || row<0) {
                return;
            }
            I2CSlave slave = getEntities().get(row);
            switch(column) {
                case 4:
                    // Any value that is not an I2CSlaveAddressSize throws ClassCastException.
                    // adjustAddress runs only after the new size is stored, so it sees the updated
                    // slave.
                    slave.setAddressSize((I2CSlaveAddressSize)value);
                    adjustAddress(row);
                break;
                default:
                    super.setValueAt(value, row, column);
            }
        }

    }

}
